/*
 * Shows the user's point balance and a paged history list fetched from the server. onCreate first
 * fills the list from the first page cached in SharedPreferences. If the network is up, it then
 * drops that adapter reference and requests page "0"; the response replaces the list, updates the
 * balance and rewrites the cache. Scrolling near the end requests the next page using lastItem,
 * the number of rows loaded so far, while loadingData and loadAll block overlapping or needless
 * requests. Pull-to-refresh waits two seconds, then resets this state and reloads from "0".
 */
package com.talrivio.talrivio.me;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import com.talrivio.talrivio.me.adapter.MyPointsAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPointsActivity extends BaseFragmentActivity implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = MyPointsActivity.class.getName();
    /**
     * The what-code of the delayed message that onRefresh sends and mHandler handles.
     */
    private static final int REFRESH_COMPLETE = 0x110;
    /**
     * Page size sent to the server; a page shorter than this marks the end of the history.
     */
    private static final int pagesize = 20;
    /**
     * Set once a short page arrives; it blocks further scroll loads until a refresh clears it.
     */
    private Boolean loadAll = false;
    /**
     * Set when a request starts and cleared when its response or error arrives; the scroll
     * listener checks it so that a burst of scroll callbacks sends only one request.
     */
    private Boolean loadingData = false;
    private MyPointsAdapter adapter;

    private SwipeRefreshLayout mSwipeLayout;

    private TextView title;
    private TextView points;

    private SharedPreferences sharedPreferences;

    private Boolean isFollow = false;
    private int gid;
    private int follow;
    private RequestQueue mRequestQueue;
    private ListView listView;
    /**
     * Number of history rows received since the last reset, sent as pageFromId for the next page:
     * 20 after one full page, 40 after two.
     */
    private int lastItem;
    private int scrollLast;
    private LinearLayout footerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dt_activity_mypoint);
        initToolBar();
        initView();
        initData();
        sharedPreferences = getSharedPreferences("configuration", MODE_PRIVATE);
        String data = sharedPreferences.getString("mypoints_data", "");
        try {
            // Requires more than one character, so a missing entry (the empty default) is skipped;
            // malformed JSON is only printed and leaves the list empty.
            if (data.length() > 1) {
                JSONArray value = new JSONArray(data);
                adapter = new MyPointsAdapter(this, value);
                listView.setAdapter(adapter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(Utils.isNetWork(this)){
            // With adapter null, the response builds a new adapter instead of appending to the
            // cached rows, so the fresh first page replaces the cached one on screen.
            adapter = null;
            loadAll = false;
            loadingData = false;
            isFollow = false;

            getHistoryPoints("0", pagesize);
            // 更新完后调用该方法结束刷新
            mSwipeLayout.setRefreshing(false);

        }
        // The scroll listener is attached whether or not the network was up; it loads nothing
        // until adapter is non-null.
        setLoadMore();
    }

    private void setListViewFooter() {
        // A new footer view is inflated on each call, and footerView keeps the latest one so that
        // removeFooterView can detach it on refresh.
        footerView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.dt_view_nomore, null);
        listView.addFooterView(footerView);
    }

    private void removeFooterView() {
        listView.removeFooterView(footerView);
    }

    private void setLoadMore() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Index of the last visible row. For example, first visible 10 with 8 visible
                // gives 17, and 17 + 5 >= 20 loaded rows starts the next page, so loading begins
                // about five rows before the end.
                scrollLast = firstVisibleItem + visibleItemCount - 1;
                if (adapter != null && scrollLast + 5 >= adapter.getCount() && !loadAll && !loadingData) {
                    getHistoryPoints(lastItem + "", pagesize);
                }
            }
        });
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.iconfont_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyPointsActivity.this.finish();
            }
        });

    }

    private void initView() {
        title = (TextView) findViewById(R.id.title);
        points = (TextView) findViewById(R.id.points);
        listView = (ListView) findViewById(R.id.pointHistoryList);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);


        mSwipeLayout.setColorSchemeResources(R.color.orange);
        mSwipeLayout.setOnRefreshListener(this);
    }

    private void initData() {
        Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");
        mRequestQueue = SingleRequestQueue.getRequestQueue(getApplicationContext());

        title.setText("积分");

    }

    private void getHistoryPoints(final String fromId, final int pagesize) {
        loadingData = true;
        // Volley delivers onResponse and onErrorResponse on the main thread, so the listeners
        // change views and fields directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.getAccountList, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("historypoints", response);
                try {
                    loadingData = false;
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        JSONObject data = json.getJSONObject("value");
                        // The balance comes from the "account" field of "value", and every page's
                        // response overwrites it.
                        points.setText(data.optString("account"));

                        JSONArray value = data.optJSONArray("info");
                        // Fewer rows than requested means this is the last page; for example, 7
                        // rows against a size of 20 sets loadAll and shows the no-more footer.
                        if(value.length()<pagesize){
                            loadAll = true;
                            setListViewFooter();
                        }
                        // A null adapter means a first load or a reset, so the page becomes a new
                        // list and lastItem restarts at its length; otherwise rows are appended
                        // and the offset grows by the page length.
                        if(adapter == null){
                            adapter = new MyPointsAdapter(MyPointsActivity.this, value);
                            listView.setAdapter(adapter);
                            lastItem = value.length();
                        }else{
                            adapter.addData(value);
                            lastItem +=  value.length();
                        }
                        // Only the first page is cached, and it overwrites the earlier copy; later
                        // pages are never stored.
                        if(fromId.equals("0")){
                            final SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("mypoints_data", value.toString());
                            editor.apply();
                        }

                    }
                } catch (JSONException e) {
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
                loadingData = false;
            }
        }) {
            // These go out as POST form parameters: the current user id, the row offset and the
            // page size, all as strings.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", App.getUid());
                params.put("pageFromId", fromId);
                params.put("pageSize", pagesize+"");
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_mypoints_rule, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action_finish item opens AccountRuleActivity; the method returns true for every
            // item, so any selection counts as handled here.
            case R.id.action_finish:
                Intent intent = new Intent(this, AccountRuleActivity.class);
                startActivity(intent);
                break;
        }
        return true;
    }

    @Override
    public void onRefresh() {
        // The reload does not run here; it is deferred two seconds through mHandler, which then
        // resets state and fetches page "0".
        mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);

    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    // Clearing adapter and the flags makes getHistoryPoints treat the response as
                    // a fresh first page; removeFooterView then takes away the no-more footer so
                    // scrolling can load pages again.
                    adapter = null;
                    loadAll = false;
                    loadingData = false;
                    isFollow = false;
                    getHistoryPoints("0", pagesize);
                    // 更新完后调用该方法结束刷新
                    mSwipeLayout.setRefreshing(false);
                    removeFooterView();
                    break;

                default:
                    break;
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        // The page name must match the one passed to onPageEnd in onPause.
        MobclickAgent.onPageStart("我的积分");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("我的积分");
        MobclickAgent.onPause(this);
    }

}
