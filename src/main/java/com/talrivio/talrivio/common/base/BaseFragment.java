/*
 * Gives fragments the same session, account and uid helpers as the base activities, all reached
 * through getActivity(), so they may only be used while the fragment is attached. It casts the
 * application to both LocalApplication and App, so the running application object must be an
 * instance of each.
 */
package com.talrivio.talrivio.common.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

public class BaseFragment extends Fragment {
    private Context context;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    protected String getSession(){
        LocalApplication app = (LocalApplication)getActivity().getApplication();
        return app.getSession();
    }
    protected void setSession(String session){
        LocalApplication app = (LocalApplication)getActivity().getApplication();
        app.setSession(session);
    }
    /**
     * Writes only the static uid in App, while getUid below reads the "configuration" preferences,
     * so a value set here is not what getUid returns.
     */
    protected void setUid(String uid){
        App application = (App) getActivity().getApplication();
        application.setUid(uid);
    }
    protected String getSaveSession(){
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("user", Activity.MODE_PRIVATE);
        return sharedPreferences.getString("session","");
    }
    protected String getAccount(){
        LocalApplication app = (LocalApplication) getActivity().getApplication();
        return app.getAccount();
    }

    protected String getSaveAccount(){
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("user", Activity.MODE_PRIVATE);
        return sharedPreferences.getString("account","");
    }

    protected String getUid(){
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("configuration", Context.MODE_PRIVATE);
        return sharedPreferences.getString("uid", App.NOT_LOGIN);
    }

    /**
     * Shows at once with the given labels; a null listener for a button just dismisses the dialog
     * when that button is pressed.
     */
    protected void showDialog(String title, String msg, DialogInterface.OnClickListener clickOk, DialogInterface.OnClickListener clickCancel, String okButton, String cannelButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(msg)
                .setPositiveButton(okButton, clickOk)
                .setNegativeButton(cannelButton, clickCancel).show();
    }

}
