// Stand-in for the vendor sign-in SDK's open-account UI service: a plain dialog asks for an
// account name, which the token login task then signs in with; cancel reports a failure.
package com.alibaba.sdk.android.openaccount.ui.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.openaccount.a.d;
import com.alibaba.sdk.android.openaccount.callback.LoginCallback;
import com.alibaba.sdk.android.openaccount.ui.OpenAccountUIService;
import com.alibaba.sdk.android.util.CommonUtils;

public final class b implements OpenAccountUIService {

    /**
     * The name field has the id android.R.id.edit; OK (BUTTON_POSITIVE) signs in with its text,
     * Cancel (BUTTON_NEGATIVE) or back reports USER_CANCEL.
     */
    @Override
    public void showLogin(final Activity activity, final LoginCallback loginCallback) {
        final EditText name = new EditText(activity);
        name.setId(android.R.id.edit);
        name.setSingleLine(true);
        name.setHint("Account name");
        new AlertDialog.Builder(activity)
                .setTitle("Sign in")
                .setView(name)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new d(activity, name.getText().toString().trim(), loginCallback).execute();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonUtils.onFailure(loginCallback, ResultCode.USER_CANCEL);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        CommonUtils.onFailure(loginCallback, ResultCode.USER_CANCEL);
                    }
                })
                .show();
    }
}
