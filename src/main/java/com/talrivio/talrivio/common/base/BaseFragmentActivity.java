/*
 * AppCompat base activity repeating the session, account and uid helpers and adding first-launch
 * and nick lookups, a dialog helper whose shown dialog is passed on to CustomDialog, and a bottom
 * toast through one SingleToast per activity. Setters write the static App fields while getters
 * read SharedPreferences, so the two sides are separate stores.
 */
package com.talrivio.talrivio.common.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;

import com.talrivio.talrivio.common.widget.CustomDialog;
import com.talrivio.talrivio.common.widget.SingleToast;

public class BaseFragmentActivity extends AppCompatActivity {
    private Context context;
    protected LayoutInflater mInflater;
    SingleToast mSingleToast = new SingleToast();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mInflater is null until this super.onCreate has run, so subclasses can use it only after
        // calling super.
        mInflater = getLayoutInflater();
    }

    protected String getSession() {
        LocalApplication app = (LocalApplication) getApplication();
        return app.getSession();
    }

    protected void setSession(String session) {
        LocalApplication app = (LocalApplication) getApplication();
        app.setSession(session);
    }

    protected void setUid(String uid) {
        App application = (App) getApplication();
        application.setUid(uid);
    }

    /**
     * Like setUid, it changes only App's in-memory field and does not write the "FirstLogin"
     * preferences that getFirstTime reads.
     */
    protected void setFirstTime(String firstTime) {
        App application = (App) getApplication();
        application.setFirstTime(firstTime);
    }

    protected String getSaveSession() {
        SharedPreferences sharedPreferences = getSharedPreferences("user", Activity.MODE_PRIVATE);
        return sharedPreferences.getString("session", "");
    }

    protected String getAccount() {
        LocalApplication app = (LocalApplication) getApplication();
        return app.getAccount();
    }

    protected String getSaveAccount() {
        SharedPreferences sharedPreferences = getSharedPreferences("user", Activity.MODE_PRIVATE);
        return sharedPreferences.getString("account", "");
    }

    protected String getUid() {
        SharedPreferences sharedPreferences = getSharedPreferences("configuration", Context.MODE_PRIVATE);
        return sharedPreferences.getString("uid", App.NOT_LOGIN);
    }

    /**
     * Falls back to App.NOT_LOGIN, so a device with no stored firstTime reads as "0".
     */
    protected String getFirstTime() {
        SharedPreferences sharedPreferences = getSharedPreferences("FirstLogin", Context.MODE_PRIVATE);
        return sharedPreferences.getString("firstTime", App.NOT_LOGIN);
    }

    /**
     * A missing nick also comes back as "0" rather than an empty string, so callers cannot tell it
     * from a nick of "0".
     */
    protected String getNick() {
        SharedPreferences sharedPreferences = getSharedPreferences("configuration", Context.MODE_PRIVATE);
        return sharedPreferences.getString("nick", App.NOT_LOGIN);
    }

    protected void showDialog(String title, String msg, DialogInterface.OnClickListener clickOk, DialogInterface.OnClickListener clickCancel, String okButton, String cannelButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder.setTitle(title)
                .setMessage(msg)
                .setPositiveButton(okButton, clickOk)
                .setNegativeButton(cannelButton, clickCancel).show();
        // 得到分割线view
        dialogTitleLineColor(dialog);
    }

    /**
     * Final, so every subclass handles dialogs the same way; it hands this activity and the dialog
     * to CustomDialog.
     */
    public final void dialogTitleLineColor(Dialog dialog) {
        CustomDialog.dialogTitleLineColor(this, dialog);
    }

    /**
     * Shows the message in this activity's one bottom toast.
     */
    public void showButtomToast(String msg){
        mSingleToast.showButtomToast(msg);
    }

}
