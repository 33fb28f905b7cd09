/*
 * Shows the user's replies, titled "评论", as a paged list that scrolls on to more pages and can be
 * pulled to refresh. onCreate first fills the list from the cached JSON in the "configuration"
 * preferences under "comment_data". When the network is up, it then asks for the first page with
 * fromId "0". initData posts uid, fromId and pageSize to Urls.getMyReply. The answer either builds
 * a new adapter or appends to the current one, and lastid keeps the last element's id as the next
 * fromId. loadAll and loadingData gate the scroll listener's page requests, and pull-to-refresh
 * resets them after a delay. Only first-page answers are written back to the cache.
 */
package com.talrivio.talrivio.message;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import com.talrivio.talrivio.message.adapter.CommentAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends BaseFragmentActivity implements SwipeRefreshLayout.OnRefreshListener{
    private static final String TAG = CommentActivity.class.getName();
    private RequestQueue mRequestQueue;
    private CommentAdapter adapter;
    private LinearLayout footerView;
    /**
     * Message code the handler uses to run a delayed refresh.
     */
    private static final int REFRESH_COMPLETE = 0X110;
    private ListView listview;
    private int gid, follow;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * loadAll becomes true once a page comes back shorter than pagesize. loadingData is true while
     * a request is in flight.
     */
    private Boolean loadAll = false, loadingData = false, isFollow = false;
    /**
     * Id of the last loaded element, sent as fromId to fetch the page after it.
     */
    private String lastid = null;
    private static final int pagesize = 20;
    private SharedPreferences sharedPreferences;
    /**
     * lastItem keeps a running count of loaded rows, e.g. 20 after the first full page and 27
     * after a further page of 7.
     */
    private int scrollLast, lastItem;
    private TextView title;

    /**
     * Setting adapter to null makes the next answer build and attach a fresh adapter instead of
     * appending. The footer is removed so it only returns if the new first page is short.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    adapter = null;
                    loadAll = false;
                    loadingData = false;
                    isFollow = false;
                    initData("0", pagesize);
                    // The spinner stops as soon as the request is queued, not when its answer
                    // arrives.
                    mSwipeLayout.setRefreshing(false);
                    removeFooterView();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dt_message_comment);
        initToolBar();
        initView();

        sharedPreferences = getSharedPreferences("configuration", MODE_PRIVATE);
        // "" is returned when nothing is cached, and the length check below skips it. A cached
        // "[]" passes that check and gives an empty adapter with lastid "0".
        String data = sharedPreferences.getString("comment_data", "");
        try {
            if(data.length()>1){
                JSONArray value = new JSONArray(data);
                adapter = new CommentAdapter(CommentActivity.this, value);
                listview.setAdapter(adapter);
                // Starting from the last cached id lets scrolling fetch the page after the cached
                // rows.
                lastid = value.length() > 0 ? value.getJSONObject(value.length() - 1).optString("id") : "0";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (Utils.isNetWork(this)){
            // The cached adapter stays attached to the ListView, visible until the first-page
            // answer replaces it via setAdapter.
            adapter = null;
            loadAll = false;
            loadingData = false;
            isFollow = false;
            initData("0", pagesize);
            mSwipeLayout.setRefreshing(false);
        }
        setLoadMore();
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.iconfont_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView(){
        listview = (ListView) findViewById(R.id.listview);

        title = (TextView) findViewById(R.id.title);
        title.setText("评论");

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setColorSchemeResources(R.color.orange);
        mSwipeLayout.setOnRefreshListener(this);
    }

    private void setListViewFooter(){
        footerView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.dt_view_nomore, null);
        listview.addFooterView(footerView);
    }

    private void removeFooterView(){
        listview.removeFooterView(footerView);
    }

    private void setLoadMore(){
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Index of the last visible row. With 20 rows, seeing row 17 gives 17 + 2 == 19 <
                // 20, row 18 or later starts the next page.
                scrollLast = firstVisibleItem + visibleItemCount - 1;
                // Only one request runs at a time, and none is sent after a short page or before
                // any adapter exists.
                if(adapter!=null && (scrollLast+2 >= adapter.getCount()) && loadAll == false && loadingData == false){
                    initData(lastid, pagesize);
                }
            }
        });
    }

    private void initData(final String fromId, final int pagesize) {
        mRequestQueue = SingleRequestQueue.getRequestQueue(getApplicationContext());
        // Cleared when an answer or an error arrives.
        loadingData = true;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.getMyReply, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("info", response);
                try {
                    // Cleared before parsing, so an unparseable answer does not block later loads.
                    loadingData = false;
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")){
                        final JSONArray value = json.getJSONArray("value");
                        // For example, 20 requested and 7 returned means no further pages, so the
                        // "no more" footer is added.
                        if(value.length()<pagesize){
                            loadAll = true;
                            setListViewFooter();
                        }

                        if (adapter == null){
                            adapter = new CommentAdapter(getApplicationContext(), value);
                            listview.setAdapter(adapter);
                            lastItem = value.length();
                        }
                        else {
                            adapter.addData(value);
                            lastItem = lastItem + value.length();
                        }
                        // An empty page leaves lastid unchanged.
                        if (value.length()>=1){
                            JSONObject last = value.getJSONObject(value.length()-1);
                            lastid = last.optString("id");
                        }

                        // Only a first-page answer overwrites the cache, so the cache holds one
                        // page at most and never the appended ones.
                        if (fromId.equals("0")){
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("comment_data", value.toString());
                            editor.apply();
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure leaves the list and lastid as they were.
                    return;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
                // A failed request releases the loading gate, so the next scroll near the bottom
                // retries with the same lastid.
                loadingData = false;
            }
        }) {
            // Volley sends these as POST form fields.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", App.getUid());
                params.put("fromId", fromId);
                params.put("pageSize",  ""+pagesize);
                return params;
            }
        };

        mRequestQueue.add(stringRequest);
    }

    @Override
    public void onRefresh() {
        // The reset and reload happen in mHandler 2000 ms later.
        mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("消息--评论");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("消息--评论");
        MobclickAgent.onPause(this);
    }
}
