/*
 * Lets a signed-in user fill in and post a new play. onCreate binds the views and at once asks the
 * server for the play types. The reply fills the spinner and typeCodes side by side, so a spinner
 * position indexes the matching code. submit checks the form in a fixed order, then disables the
 * button and posts the fields with the chosen code. Whichever Volley listener answers re-enables
 * the button, and a successful post closes the screen. onResume and onPause report the page to the
 * analytics agent in matching pairs.
 */
package com.talrivio.talrivio.play;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.umeng.analytics.MobclickAgent;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.Utils;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.common.base.BaseFragmentActivity;
import com.talrivio.talrivio.config.Urls;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts a new play: the type is chosen from the server's play types, and title, start time
 * ("yyyy-MM-dd HH:mm"), place and description are typed in. Opened by a signed-in user from the
 * main screen's new-post icon on the plays page.
 */
public class NewPlayActivity extends BaseFragmentActivity {

    /**
     * Used three ways: as the parse pattern in isTime, as the exact length a start time must have
     * there (16 characters), and as the hint in the toast. Changing it changes all three.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm";

    private RequestQueue mRequestQueue;
    private Spinner playType;
    private EditText playTitle;
    private EditText startTime;
    private EditText address;
    private EditText content;
    /**
     * Kept as a field because both listeners of the post request re-enable it after submit has
     * disabled it.
     */
    private Button submit;
    /**
     * Type codes in the order of the spinner's names; empty until the types have arrived.
     */
    private final List<String> typeCodes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dt_activity_newplay);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.iconfont_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title)).setText("发起活动");
        mRequestQueue = SingleRequestQueue.getRequestQueue(getApplicationContext());
        playType = (Spinner) findViewById(R.id.playType);
        playTitle = (EditText) findViewById(R.id.playTitle);
        startTime = (EditText) findViewById(R.id.startTime);
        address = (EditText) findViewById(R.id.address);
        content = (EditText) findViewById(R.id.content);
        submit = (Button) findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // Fired once per creation. Until its reply arrives, typeCodes stays empty and submit stops
        // at the type check.
        getPlayType();
    }

    private void getPlayType() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.getPlayType, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // optBoolean yields false for a missing flag, so such a reply counts as a
                    // refusal and leaves the spinner as it was.
                    if (json.optBoolean("success")) {
                        JSONArray value = json.getJSONArray("value");
                        List<String> names = new ArrayList<>();
                        // Cleared before refilling, with names and codes appended in the same
                        // loop, so spinner position i maps to typeCodes.get(i). For example, with
                        // [{typeCode:"A",typeName:"x"},{typeCode:"B",typeName:"y"}], picking "y"
                        // (position 1) submits "B".
                        typeCodes.clear();
                        for (int i = 0; i < value.length(); i++) {
                            JSONObject type = value.getJSONObject(i);
                            // optString gives an empty string for a missing key, so an entry
                            // without a code or name still takes its slot and keeps both lists
                            // aligned.
                            typeCodes.add(type.optString("typeCode"));
                            names.add(type.optString("typeName"));
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(NewPlayActivity.this,
                                android.R.layout.simple_spinner_item, names);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        playType.setAdapter(adapter);
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged, and the spinner keeps whatever adapter it
                    // had.
                    Utils.logError(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is logged but not retried, so the user then meets the type
                // check on submit.
                Log.e("TAG", error.getMessage(), error);
            }
        }) {
            // Volley calls getParams while building the request body, so the uid is read when the
            // request goes out and is sent as a form field.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", App.getUid());
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    /**
     * A play needs a title, a chosen type and a start time in the form "yyyy-MM-dd HH:mm" (the play
     * lists read the month and day from it); place and description may be empty.
     */
    private void submit() {
        // Checks run title, type, time, then network. The first one that fails shows its toast and
        // returns, so only one problem is reported at a time.
        if (Utils.isEmptyContainSpace(playTitle)) {
            Toast.makeText(this, "请填写活动标题", Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty code list covers both a type list that never arrived and one the server sent
        // empty. A position below zero means nothing is selected.
        if (typeCodes.isEmpty() || playType.getSelectedItemPosition() < 0) {
            Toast.makeText(this, "请选择活动类型", Toast.LENGTH_SHORT).show();
            return;
        }
        // The trimmed text is tested here, and getParams sends the same trimmed text.
        if (!isTime(startTime.getText().toString().trim())) {
            Toast.makeText(this, "请按 " + TIME_FORMAT + " 填写开始时间", Toast.LENGTH_SHORT).show();
            return;
        }
        // Checked after the form, so input mistakes are reported even when offline.
        if (!Utils.isNetWork(this)) {
            Utils.NetWorkError(this);
            return;
        }
        // The code is fixed at click time, while the text fields are read later, in getParams,
        // when Volley builds the body.
        final String typeCode = typeCodes.get(playType.getSelectedItemPosition());
        // Disabled so a second tap can't post the same play again while the first request is
        // pending.
        submit.setEnabled(false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.postPlay, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Re-enabled before parsing so the user can try again even if the reply can't be
                // read.
                submit.setEnabled(true);
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.optBoolean("success")) {
                        Toast.makeText(NewPlayActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        // Shows the server's own message; optString yields an empty string when
                        // the reply has none.
                        Toast.makeText(NewPlayActivity.this, json.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Utils.logError(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                submit.setEnabled(true);
                // Any Volley failure, such as a timeout or an error status, ends here, and the
                // form stays filled for another try.
                Toast.makeText(NewPlayActivity.this, "网络异常!", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", App.getUid());
                params.put("typeCode", typeCode);
                params.put("title", playTitle.getText().toString().trim());
                params.put("startTime", startTime.getText().toString().trim());
                params.put("place", address.getText().toString().trim());
                // Place and description are sent even when blank, as empty strings.
                params.put("description", content.getText().toString().trim());
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    private static boolean isTime(String text) {
        // A new formatter is made on each call. Locale.US makes digits parse the same on any
        // device locale. Non-lenient mode rejects out-of-range fields such as month 13 or day 32
        // instead of rolling them over.
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        format.setLenient(false);
        try {
            // parse reads from the start, ignores trailing text and accepts single-digit fields,
            // so the length test is what rejects a value with seconds appended (19 characters) or
            // one with a one-digit month, day or hour. An empty string fails on length before
            // parse runs.
            return text.length() == TIME_FORMAT.length() && format.parse(text) != null;
        } catch (ParseException e) {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same page name goes to onPageStart here and to onPageEnd in onPause; keep the two
        // identical so start and end match.
        MobclickAgent.onPageStart("发起活动");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("发起活动");
        MobclickAgent.onPause(this);
    }
}
