/*
 * Message tab with three rows that open CommentActivity, ZanActivity and SystemActivity, plus
 * badges for new reply and praise counts. onCreateView only finds the views and wires the clicks.
 * onActivityCreated applies the icon font, takes the shared request queue and fetches the counts,
 * and onResume fetches them again. getSimpleMessage uses mRequestQueue, which initData sets, and
 * onActivityCreated runs before onResume in the fragment lifecycle. On first display the counts
 * are therefore requested twice.
 */
package com.talrivio.talrivio.message;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.umeng.analytics.MobclickAgent;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.config.Urls;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = MessageFragment.class.getName();
    /**
     * Set in initData; getSimpleMessage adds its request to this queue.
     */
    private RequestQueue mRequestQueue;
    private TextView icon_message_more;
    private TextView icon_zan;
    private TextView icon_comment;
    private TextView icon_message;
    private TextView icon_comment_num;
    private TextView icon_zan_num;

    /**
     * Reused for whichever row was last tapped.
     */
    private Intent intent;
    private RelativeLayout rl_comment, rl_zan, rl_system_message;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dt_message, container, false);

        icon_comment = (TextView) v.findViewById(R.id.icon_comment);
        icon_zan = (TextView) v.findViewById(R.id.icon_zan);
        icon_message = (TextView) v.findViewById(R.id.icon_message);
        icon_message_more = (TextView) v.findViewById(R.id.icon_message_more);
        rl_comment = (RelativeLayout) v.findViewById(R.id.rl_comment);
        rl_zan = (RelativeLayout) v.findViewById(R.id.rl_zan);
        rl_system_message = (RelativeLayout) v.findViewById(R.id.rl_system_message);
        rl_comment.setOnClickListener(this);
        rl_zan.setOnClickListener(this);
        rl_system_message.setOnClickListener(this);
        icon_comment_num = (TextView) v.findViewById(R.id.icon_comment_num);
        icon_zan_num = (TextView) v.findViewById(R.id.icon_zan_num);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views exist by now, since onCreateView has returned.
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats on each resume, so the badges refresh after returning from one of the message
        // screens.
        getSimpleMessage();
        MobclickAgent.onPageStart("消息");
        MobclickAgent.onResume(getContext());
    }

    @Override
    public void onClick(View v) {
        // The ids are those of the three rows registered in onCreateView; any other id is ignored.
        switch (v.getId()) {
            case R.id.rl_comment:
                intent = new Intent(getActivity(), CommentActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_zan:
                intent = new Intent(getActivity(), ZanActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_system_message:
                intent = new Intent(getActivity(), SystemActivity.class);
                startActivity(intent);
                break;
        }
    }

    private void initData() {
        // Applied to the four icon TextViews, which show glyphs from this font.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "iconfont/iconfont.ttf");
        mRequestQueue = SingleRequestQueue.getRequestQueue(getActivity().getApplicationContext());
        icon_comment.setTypeface(typeface);
        icon_message.setTypeface(typeface);
        icon_zan.setTypeface(typeface);
        icon_message_more.setTypeface(typeface);

        getSimpleMessage();
    }

    public void getSimpleMessage() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.getSimpleMessage, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG + "_message", response);
                try {
                    JSONObject json = new JSONObject(response);
                    // A missing "value" object throws, and the catch then leaves both badges
                    // unchanged.
                    JSONObject info = json.getJSONObject("value");
                    // optInt gives 0 for a missing count. For example, replyCount 3 shows "+3",
                    // while 0 or a negative count clears the badge.
                    if (info.optInt("replyCount") > 0) {
                        icon_comment_num.setText("+" + info.optInt("replyCount"));
                    } else {
                        icon_comment_num.setText("");
                    }
                    if (info.optInt("praiseCount") > 0) {
                        icon_zan_num.setText("+" + info.optInt("praiseCount"));
                    } else {
                        icon_zan_num.setText("");
                    }
                } catch (JSONException e) {
                    return;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged, so the badges keep their previous text.
                Log.e("TAG", error.getMessage(), error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The only parameter is the current user's uid from App.
                params.put("uid", App.getUid());
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("消息");
        MobclickAgent.onPause(getContext());
    }
}
