/*
 * Launch screen that shows a server-supplied ad image and, after SPLASH_DURATION (3000 ms), moves
 * to the welcome, complete-info or main screen. onCreate blanks the App user fields, fires the ad
 * and user-info requests, then sends the handler a single delayed message. The requests run
 * alongside that fixed timer, and the handler starts the chosen screen and finishes this one.
 */
package com.talrivio.talrivio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.common.base.BaseFragmentActivity;
import com.talrivio.talrivio.config.Urls;
import com.talrivio.talrivio.me.CompleteInfoActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EntrySplashActivity extends BaseFragmentActivity {


    private static final int GO_MAIN_MSG = 1;
    private static final int GO_WELCOME = 2;
    private static final int Go_COMPLETEINFO = 3;
    public static final int SPLASH_DURATION = 3000;
    private RequestQueue mRequestQueue;
    private static final String TAG = EntrySplashActivity.class.getName();
    private ImageView welcomeAd;

    private SharedPreferences sharedPreferences;


    /**
     * Runs on the main thread when the delayed message fires; each case starts one screen and
     * finishes the splash, so going back does not return to it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent intent;
            switch (msg.what) {
                case GO_MAIN_MSG:
                    intent = new Intent(EntrySplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case GO_WELCOME:
                    intent = new Intent(EntrySplashActivity.this, WelcomeActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case Go_COMPLETEINFO:
                    intent = new Intent(EntrySplashActivity.this, CompleteInfoActivity.class);
                    intent.putExtra("type", "1");
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entry_splash_layout);
        welcomeAd = (ImageView) findViewById(R.id.welcome_ad);
        mRequestQueue = SingleRequestQueue.getRequestQueue(getApplicationContext());
        getAd();
        // Resets the cached profile to blanks and uid "0", so values from an earlier session do
        // not survive when the info request fails or has not answered yet.
        App.setUid("0");
        App.setRegisterTime("");
        App.setPhone("");
        App.setMotto("");
        App.setAge("");
        App.setAvatar("");
        App.setGender("");
        App.setNick("");
        App.setUsername("");
        try {
            // Checks that getUid() is numeric before asking for the profile; a value such as "abc"
            // throws NumberFormatException, which is logged and skips the request.
            Integer.parseInt(getUid());
            getPersonInfo(getUid());
        } catch (Exception de) {
            android.util.Log.e("message", "用户id错误!");
        }
        // The "FirstLogin" file holds the "firstTime" flag; writing "1" on the first launch makes
        // later launches skip the welcome route.
        sharedPreferences = getSharedPreferences("FirstLogin", EntrySplashActivity.MODE_PRIVATE);
        if (getFirstTime().equals("0")) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("firstTime", "1");
            editor.commit();
            handler.sendEmptyMessageDelayed(GO_WELCOME, SPLASH_DURATION);
        } else {
            // Routing after the first launch: uid "42" with nick "0" goes to complete info, uid
            // "42" with any other nick or uid "0" goes to main, and a non-numeric uid lands in the
            // catch and also goes to main.
            try {
                Integer.parseInt(getUid());
                if (!getUid().equals("0")) {
                    if (getNick().equals("0")) {
                        handler.sendEmptyMessageDelayed(Go_COMPLETEINFO, SPLASH_DURATION);
                    } else
                        handler.sendEmptyMessageDelayed(GO_MAIN_MSG, SPLASH_DURATION);
                } else {
                    handler.sendEmptyMessageDelayed(GO_MAIN_MSG, SPLASH_DURATION);
                }
            } catch (Exception de) {
                android.util.Log.e("message", "用户id错误!");
                handler.sendEmptyMessageDelayed(GO_MAIN_MSG, SPLASH_DURATION);
            }
        }
    }

    /**
     * POSTs the uid to Urls.GETUSERINFO; the listener runs later, independent of the routing
     * timer, and copies nine profile fields into App only when "success" is true.
     */
    private void getPersonInfo(final String uid) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.GETUSERINFO,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        android.util.Log.e(TAG + "_personInfo", response);
                        android.util.Log.e(TAG + "_uid", uid);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.optBoolean("success")) {
                                // getJSONObject throws when "value" is absent, which is caught
                                // below and leaves the blank profile from onCreate; optString
                                // turns each missing field into an empty string.
                                final JSONObject info = jsonObject.getJSONObject("value");
                                App.setAvatar(info.optString("avatar"));
                                App.setUid(info.optString("uid"));
                                App.setUsername(info.optString("username"));
                                App.setNick(info.optString("nick"));
                                App.setGender(info.optString("gender"));
                                App.setAge(info.optString("age"));
                                App.setMotto(info.optString("motto"));
                                App.setPhone(info.optString("phone"));
                                App.setRegisterTime(info.optString("regTime"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged, so a network failure leaves the blank profile in place.
                android.util.Log.e("TAG", error.getMessage(), error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("uid", uid);
                return map;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    /**
     * POSTs to Urls.launchAd with no parameters and loads the returned imageUrl into welcomeAd
     * through Picasso; the splash moves on by its timer whether or not the image has arrived.
     */
    private void getAd() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.launchAd,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        android.util.Log.e("ad", response);
                        try {
                            JSONObject result = new JSONObject(response);
                            // A missing or null "value" (no launch ad) throws here and is
                            // caught below, so the splash shows no ad.
                            JSONObject ad = result.getJSONObject("value");
                            Picasso.with(EntrySplashActivity.this).load(ad.optString("imageUrl")).into(welcomeAd);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                android.util.Log.e("TAG", error.getMessage(), error);
            }
        });
        mRequestQueue.add(stringRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng page tracking: the "启动页" page opens here and closes in onPause, paired with the
        // session calls.
        MobclickAgent.onPageStart("启动页");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("启动页");
        MobclickAgent.onPause(this);
    }
}
