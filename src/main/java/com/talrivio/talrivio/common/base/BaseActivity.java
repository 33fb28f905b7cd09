/*
 * Base activity that hides the title bar and gives subclasses toast helpers and session lookups.
 * Session, account and media service come from the application object cast to LocalApplication, so
 * the app must run with that Application class; the getSave variants read the "user" preferences
 * instead and return an empty string when nothing is stored.
 */
package com.talrivio.talrivio.common.base;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.alibaba.sdk.android.media.MediaService;

public class BaseActivity extends Activity {
    protected Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature only takes effect before content is set, so subclasses must call
        // super.onCreate before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ctx = this;
    }

    /**
     * Both error helpers post to the UI thread, so they can be called from network or worker
     * threads.
     */
    protected void handleMalformError(){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this,"数据格式错误！",Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void handleFatalError(){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this,"发生了一点意外，程序终止！",Toast.LENGTH_SHORT).show();
                // The activity finishes right after the toast is queued, and the toast still shows
                // over the screen beneath.
                BaseActivity.this.finish();
            }
        });
    }

    protected String getSession(){
        LocalApplication app = (LocalApplication)getApplication();
        return app.getSession();
    }
    protected void setSession(String session){
        LocalApplication app=(LocalApplication)getApplication();
        app.setSession(session);
    }
    protected String getSaveSession(){
        SharedPreferences sharedPreferences = this.getSharedPreferences("user", Activity.MODE_PRIVATE);
        return sharedPreferences.getString("session","");
    }
    protected String getAccount(){
        LocalApplication app = (LocalApplication) getApplication();
        return app.getAccount();
    }
    protected String getSaveAccount(){
        SharedPreferences sharedPreferences = this.getSharedPreferences("user", Activity.MODE_PRIVATE);
        return sharedPreferences.getString("account","");
    }
    protected MediaService getMediaService(){
        LocalApplication app = (LocalApplication) getApplication();
        return app.getMediaService();
    }

}
