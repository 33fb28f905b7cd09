/*
 * Lists the members registered for one item, named by the "aid" intent extra, and pages through
 * them with POST requests to Urls.BASIC_ACTIONMEMBER. onCreate builds the toolbar and views,
 * requests the first page with fromId "0" and installs a scroll listener for later pages.
 * Pull-to-refresh waits two seconds through mHandler, then clears paging state and reloads from
 * "0". The response listener and the scroll listener share adapter, lastId, loadAll and
 * loadingData. A page shorter than pagesize ends paging and adds the "no more" footer, and the
 * last member's "id" becomes the next fromId.
 */
package com.talrivio.talrivio.play;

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
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.common.base.BaseFragmentActivity;
import com.talrivio.talrivio.config.Urls;
import com.talrivio.talrivio.play.adapter.RegisterAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterMemberDetailActivity extends BaseFragmentActivity implements
        SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = RegisterMemberDetailActivity.class.getName();
    private static final int REFRESH_COMPLETE = 0X110;

    private RegisterAdapter adapter;
    private int scrollLast;
    private int lastItem;
    /**
     * The "id" of the last member received, sent as fromId when the next page is requested.
     */
    private String lastId;
    private int follow, gid;
    private LinearLayout footerView;
    private ListView listView;
    /**
     * Set once a page returns fewer than pagesize members; only a refresh clears it.
     */
    private Boolean loadAll = false;
    /**
     * Guards against duplicate page requests while one is in flight; cleared by the response and
     * error listeners.
     */
    private Boolean loadingData = false;
    private Boolean isFollow = false;
    private SwipeRefreshLayout mSwipeLayout;
    private RequestQueue mRequestQueue;
    private TextView title;
    private static final int pagesize = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dt_playdetailmember);
        initToolBar();
        initView();
        // Sent before the scroll listener exists; the listener also waits for adapter, which only
        // the first response creates.
        initData("0", pagesize);
        setLoadMore();
    }

    private void setListViewFooter() {
        footerView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.dt_view_nomore, null);
        listView.addFooterView(footerView);
    }

    private void removeFooterView(){
        listView.removeFooterView(footerView);
    }

    private void setLoadMore(){
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                scrollLast = firstVisibleItem + visibleItemCount - 1;
                // Prefetches eight rows ahead. Example: firstVisibleItem 5 and visibleItemCount 8
                // give scrollLast 12, and 12 + 8 >= 20 requests the next page while rows remain.
                if (adapter != null && scrollLast +8>= adapter.getCount() && loadAll == false && loadingData == false) {
                    initData("" + lastId, pagesize);
                }

            }
        });
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar title is left empty because the layout's own title TextView shows the
        // heading.
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.iconfont_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        title = (TextView) findViewById(R.id.title);
        title.setText("报名成员列表");
        listView = (ListView) findViewById(R.id.listView);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setOnRefreshListener(this);
    }

    private void initData(final String fromId,final int pagesize) {
        mRequestQueue = SingleRequestQueue.getRequestQueue(getApplicationContext());
        // Set before queueing so scroll events during the request do not send it twice.
        loadingData=true;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.BASIC_ACTIONMEMBER,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("TAG", "members -> " + response);
                        try {
                            // Cleared before parsing, so a malformed body still lets scrolling
                            // request the page again.
                            loadingData = false;
                            JSONObject json = new JSONObject(response);
                            if (json.getBoolean("success")) {
                                // A missing "value" or "actionMembers" throws into the catch below.
                                JSONArray value = json.getJSONObject("value").getJSONArray("actionMembers");
                                // A full page of 20 keeps paging open. A page of 12 sets loadAll
                                // and shows the footer.
                                if (value.length() < pagesize) {
                                    loadAll = true;
                                    setListViewFooter();
                                }
                                // A null adapter means a first load or a refresh, so a new adapter
                                // replaces the list; otherwise the page is appended.
                                if (adapter == null) {
                                    adapter = new RegisterAdapter(RegisterMemberDetailActivity.this, value);
                                    listView.setAdapter(adapter);
                                    lastItem = value.length();
                                } else {
                                    adapter.addData(value);
                                    lastItem = lastItem + value.length();
                                }
                                // An empty page leaves lastId unchanged.
                                if (value.length() >= 1) {
                                    JSONObject lastObject = value
                                            .getJSONObject(value.length() - 1);
                                    lastId = lastObject.optString("id");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
                loadingData = false;
            }
        }) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", App.getUid());
                // The item id is read from the launching intent on each request, so every page and
                // each refresh ask about the same item.
                params.put("aid", getIntent().getStringExtra("aid"));
                params.put("fromId", fromId);
                params.put("pageSize", "" + pagesize);
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    @Override
    public void onRefresh() {
        // The spinner stays visible until mHandler runs two seconds later.
        mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
    }

    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case REFRESH_COMPLETE:
                    // Clearing adapter makes the page-"0" response replace the list instead of
                    // appending to it. Clearing loadAll lets scrolling page again.
                    adapter = null;
                    loadAll = false;
                    loadingData = false;
                    isFollow = false;
                    initData("0", pagesize);
                    mSwipeLayout.setRefreshing(false);
                    // Removes the previous end-of-list footer; a short reload adds a new one.
                    removeFooterView();
                    break;
            }
        }

        ;
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name, so the analytics library can
        // time this screen.
        MobclickAgent.onPageStart("报名成员列表");
        MobclickAgent.onResume(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("报名成员列表");
        MobclickAgent.onPause(this);
    }
}
