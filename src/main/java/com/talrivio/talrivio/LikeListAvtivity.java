/*
 * Shows a paged list from Urls.likeList for the item named by the intent extras "type" and "pid".
 * getLikeAvatars is the one loader: onCreate asks for the first page, the scroll listener asks for
 * the next page from lastId near the end of the list, and pull-to-refresh clears the paging fields
 * and reloads. loadingData, loadAll and likeListAdapter are the shared state that these paths read
 * and reset.
 */
package com.talrivio.talrivio;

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
import com.talrivio.talrivio.adapter.LikeListAdapter;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.base.BaseFragmentActivity;
import com.talrivio.talrivio.config.Urls;
import com.talrivio.talrivio.message.ZanActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged like list: loads PAGE_SIZE items at a time from the id of the last item, with pull-to-refresh
 * restarting from "0".
 */
public class LikeListAvtivity extends BaseFragmentActivity implements SwipeRefreshLayout.OnRefreshListener  {

    /**
     * The log tag takes ZanActivity's class name, not this class's.
     */
    private static final String TAG = ZanActivity.class.getName();
    private RequestQueue mRequestQueue;
    private TextView title;
    /**
     * Id of the last item received, sent as fromId for the next page; it stays unchanged when a
     * page comes back empty.
     */
    private String lastId;
    private ListView likeList;
    /**
     * Set once a page returns fewer than PAGE_SIZE items; it stops further scroll loads until a
     * refresh clears it.
     */
    private Boolean loadAll = false;
    /**
     * Running count of items received since the adapter was created.
     */
    private int lastItem;
    private static final int PAGE_SIZE = 20;
    private LinearLayout footerView;
    private int scrollLast;
    private Boolean loadingData = false;
    private int gid;
    private String type, infoId;
    private Boolean isFollow = false;
    private int follow;
    private LikeListAdapter likeListAdapter;
    /**
     * Message code for the delayed reload that onRefresh sends.
     */
    private static final int REFRESH_COMPLETE = 0X110;
    private SwipeRefreshLayout mSwipeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dt_activity_likelist);
        initView();
        // "0" as fromId asks for the first page.
        getLikeAvatars("0", PAGE_SIZE);
        setLoadMore();
    }

    private void initView() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.iconfont_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LikeListAvtivity.this.finish();
            }
        });
        mRequestQueue = SingleRequestQueue.getRequestQueue(getApplicationContext());
        title = (TextView) findViewById(R.id.title);
        title.setText("点赞列表");
        likeList = (ListView) findViewById(R.id.likeList);
        type = getIntent().getStringExtra("type");
        infoId = getIntent().getStringExtra("pid");
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setOnRefreshListener(this);
    }

    /**
     * Adds the "no more" footer; it is added once per short page, and a refresh removes it before
     * the next page arrives.
     */
    private void setListViewFooter() {
        footerView = (LinearLayout) LayoutInflater.from(
                getApplicationContext()).inflate(R.layout.dt_view_nomore, null);
        likeList.addFooterView(footerView);
    }

    private void removeFooterView() {
        likeList.removeFooterView(footerView);
    }

    private void setLoadMore() {
        likeList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Index of the last visible row; e.g. first 5 with 8 visible gives 12, and with 14
                // items 12 + 2 >= 14 loads the next page, so loading starts once the
                // second-to-last row shows.
                scrollLast = firstVisibleItem + visibleItemCount - 1;
                // The null check holds off scroll loads until the first page has built the
                // adapter, and loadingData keeps repeated onScroll calls from queuing the same
                // page twice.
                if (likeListAdapter != null
                        && scrollLast + 2 >= likeListAdapter.getCount() && !loadAll && !loadingData) {
                    getLikeAvatars("" + lastId, PAGE_SIZE);
                }
            }
        });
    }

    private void getLikeAvatars(final String fromId, final int pagesize) {
        // Set before the request to block scroll-triggered duplicates; the answer or an error
        // clears it, so a failed page is asked for again on the next scroll.
        loadingData = true;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.likeList,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        android.util.Log.e("likelist", response);
                        try {
                            loadingData = false;
                            JSONObject jsonResponse = new JSONObject(response);
                            // A false "success" leaves the list as it was; a missing one throws
                            // and is caught below, with loadingData already cleared either way.
                            if (jsonResponse.getBoolean("success")) {
                                JSONArray value = jsonResponse.getJSONArray("value");
                                android.util.Log.e("value", "" + value);
                                // A short page, e.g. 7 of 20, means no more data: loadAll stops
                                // further loads and the footer marks the end.
                                if (value.length() < pagesize) {
                                    loadAll = true;
                                    setListViewFooter();
                                }
                                // A null adapter means the first page, or the first page after a
                                // refresh, so a new adapter replaces the list contents instead of
                                // appending to them.
                                if (likeListAdapter == null) {
                                    likeListAdapter = new LikeListAdapter(getApplicationContext(), value);
                                    likeList.setAdapter(likeListAdapter);
                                    lastItem = value.length();
                                } else {
                                    likeListAdapter.addData(value);
                                    lastItem += value.length();
                                }
                                if (value.length() >= 1) {
                                    // The next page starts after this item's "id"; optString gives
                                    // "" when the field is missing.
                                    final JSONObject lastObject = value.getJSONObject(value.length() - 1);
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
                android.util.Log.e("TAG", error.getMessage(), error);
                loadingData = false;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("type", type);
                map.put("infoId", infoId);
                map.put("fromId", fromId);
                map.put("pageSize", "" + pagesize);
                return map;
            }
        };
        // The tag lets the refresh handler cancel this request through cancelAll(this).
        stringRequest.setTag(this);
        mRequestQueue.add(stringRequest);
    }

    @Override
    public void onRefresh() {
        // The reload waits 2000 ms before it runs in mHandler, and the spinner keeps showing until
        // then.
        mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);

    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    // Resets paging state so the reload starts from id "0" with a fresh adapter,
                    // and drops a page request still in flight so its answer cannot land in it.
                    mRequestQueue.cancelAll(LikeListAvtivity.this);
                    likeListAdapter = null;
                    loadAll = false;
                    loadingData = false;
                    isFollow = false;
                    getLikeAvatars("0", PAGE_SIZE);
                    mSwipeLayout.setRefreshing(false);
                    // The reload is only queued above, and its answer arrives later on the main
                    // thread, so the old footer is removed before a short new page can add its
                    // own.
                    removeFooterView();
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng page tracking for "点赞列表", opened here and closed in onPause.
        MobclickAgent.onPageStart("点赞列表");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("点赞列表");
        MobclickAgent.onPause(this);
    }
}
