/*
 * Lets a signed-in user report a post or a play. The launcher passes the things to display
 * (username, title, absContent, avatarUrl) and the things to send (type, infoId) as String extras,
 * and onCreate reads them once. On submit the screen checks for a reason and a network. sendTip
 * then posts uid, type, infoId and the trimmed reason through the shared Volley queue, and a
 * successful reply closes the screen.
 */
package com.talrivio.talrivio.me;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.Utils;
import com.talrivio.talrivio.common.base.BaseFragmentActivity;
import com.talrivio.talrivio.common.widget.CircleTransform;
import com.talrivio.talrivio.config.Urls;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports a post or a play: shows what is reported and sends the reason to the server.
 */
public class ReporterAvtivity extends BaseFragmentActivity {

    /**
     * The field is read again at each submit, so the user can edit the reason after a failed send
     * and try again.
     */
    private EditText reason;
    private RequestQueue mRequestQueue;
    /**
     * type and infoId come straight from the extras and go to the server unchanged. The play
     * detail screen passes type "3" with the play's aid.
     */
    private String type;
    private String infoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dt_activity_report);
        mRequestQueue = SingleRequestQueue.getRequestQueue(getApplicationContext());
        type = getIntent().getStringExtra("type");
        infoId = getIntent().getStringExtra("infoId");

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
        ((TextView) findViewById(R.id.title)).setText("举报");

        ((TextView) findViewById(R.id.username)).setText(getIntent().getStringExtra("username"));
        ((TextView) findViewById(R.id.reportTitle)).setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.absContent)).setText(getIntent().getStringExtra("absContent"));
        String avatarUrl = getIntent().getStringExtra("avatarUrl");
        // With no avatar URL, the ImageView keeps its layout image. A failed load shows the same
        // default picture as the placeholder.
        if (avatarUrl != null && !avatarUrl.equals("")) {
            Picasso.with(getApplicationContext()).load(avatarUrl).placeholder(R.drawable.kdefaultimage25)
                    .error(R.drawable.kdefaultimage25).transform(new CircleTransform())
                    .into((ImageView) findViewById(R.id.avatar));
        }
        reason = (EditText) findViewById(R.id.reason);
        Button submit = (Button) findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty reason stops here with a toast and sends no request. The network check
                // runs second, so a missing reason is reported even when offline.
                if (Utils.isEmptyContainSpace(reason)) {
                    Toast.makeText(ReporterAvtivity.this, "请填写举报理由", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!Utils.isNetWork(ReporterAvtivity.this)) {
                    Utils.NetWorkError(ReporterAvtivity.this);
                    return;
                }
                // The reason is trimmed, so "  spam  " is sent as "spam".
                sendTip(reason.getText().toString().trim());
            }
        });
    }

    /**
     * Volley calls both listeners on the main thread, so they can show toasts and finish the
     * activity directly.
     */
    private void sendTip(final String content) {
        StringRequest request = new StringRequest(Request.Method.POST, Urls.saveTip, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject json = new JSONObject(s);
                    // A missing or false "success" counts as failure. The server's "message" is
                    // shown (empty text if absent), and the screen stays open for another try.
                    if (json.optBoolean("success")) {
                        Toast.makeText(ReporterAvtivity.this, "举报成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(ReporterAvtivity.this, json.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON is only logged: no toast is shown and the screen
                    // stays open.
                    Utils.logError(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(ReporterAvtivity.this, "网络异常!", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The map is built when Volley sends the request, from the values captured when
                // sendTip was called.
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", getUid());
                params.put("type", type);
                params.put("infoId", infoId);
                params.put("content", content);
                return params;
            }
        };
        mRequestQueue.add(request);
    }
}
