/*
 * Lets the user write a title and body, then posts them with the uid and the circle id from the
 * int extra "gid" to Urls.savePost. Both fields must be non-blank after trimming before anything
 * is sent, and the trimmed text is what goes out. The submit view is disabled while the request is
 * in flight and enabled again on any reply or error. On a successful reply, the "pid" inside the
 * reply's "value" object is returned as the result and the screen finishes. Otherwise the server's
 * message or a network-error toast is shown.
 */
package com.talrivio.talrivio.circle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.Utils;
import com.talrivio.talrivio.common.base.BaseFragmentActivity;
import com.talrivio.talrivio.config.Urls;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes a post in the circle given by the int extra "gid". On success the new pid goes back as
 * the String extra "pid" with RESULT_OK.
 */
public class NewCircleActivity extends BaseFragmentActivity {

    private RequestQueue mRequestQueue;
    private EditText postTitle;
    private EditText postContent;
    private View submit;
    /**
     * Read from the "gid" extra, 0 when the extra is absent, and sent as decimal text.
     */
    private int gid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dt_activity_newcircle);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's own title is cleared; the heading goes on the separate title view below.
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.iconfont_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title)).setText("发帖");
        mRequestQueue = SingleRequestQueue.getRequestQueue(getApplicationContext());
        gid = getIntent().getIntExtra("gid", 0);
        postTitle = (EditText) findViewById(R.id.postTitle);
        postContent = (EditText) findViewById(R.id.postContent);
        submit = findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is checked first, so when both fields are blank only the title toast
                // shows.
                if (Utils.isEmptyContainSpace(postTitle)) {
                    Toast.makeText(NewCircleActivity.this, "请填写标题", Toast.LENGTH_SHORT).show();
                } else if (Utils.isEmptyContainSpace(postContent)) {
                    Toast.makeText(NewCircleActivity.this, "请填写内容", Toast.LENGTH_SHORT).show();
                } else {
                    savePost(postTitle.getText().toString().trim(), postContent.getText().toString().trim());
                }
            }
        });
    }

    private void savePost(final String title, final String content) {
        // Disabled before queueing so a second tap cannot send the same post twice. Both listeners
        // enable it again.
        submit.setEnabled(false);
        StringRequest request = new StringRequest(Request.Method.POST, Urls.savePost, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Enabled again first, so a failure reply or a parse error leaves the button
                // usable.
                submit.setEnabled(true);
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.optBoolean("success")) {
                        Toast.makeText(NewCircleActivity.this, "发帖成功", Toast.LENGTH_SHORT).show();
                        Intent data = new Intent();
                        // If "value" is missing, getJSONObject throws, so setResult and finish are
                        // skipped and the error is only logged.
                        data.putExtra("pid", json.getJSONObject("value").optString("pid"));
                        setResult(RESULT_OK, data);
                        finish();
                    } else {
                        Toast.makeText(NewCircleActivity.this, json.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Utils.logError(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                submit.setEnabled(true);
                Toast.makeText(NewCircleActivity.this, "网络异常!", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // getUid comes from BaseFragmentActivity. All four values are read when Volley
                // builds the request body.
                params.put("uid", getUid());
                params.put("gid", gid + "");
                params.put("title", title);
                params.put("content", content);
                return params;
            }
        };
        mRequestQueue.add(request);
    }
}
