/*
 * Shows a paged, pull-to-refresh list of news items under a header card, and opens a detail screen
 * for the tapped item. onCreate sets up the toolbar and calls initView. initView adds the header,
 * which fires its own request for the header avatar, then requests the first page with id "0" and
 * installs the scroll and refresh listeners. Each page request posts the id of the last row
 * received; the response handler appends rows, records the new last id, and sets loadAll and adds
 * a footer when a short page or a specific server message signals the end. The loadingData and
 * loadAll flags are shared between the scroll listener and the response handlers.
 */
package com.talrivio.talrivio.circle;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.circle.Adapter.NewsAdapter;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.common.base.BaseFragmentActivity;
import com.talrivio.talrivio.common.widget.CircleTransform;
import com.talrivio.talrivio.config.Urls;
import com.talrivio.talrivio.headline.NewsActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener {
    /**
     * Request code matched in onActivityResult; a RESULT_OK with this code reloads the list.
     */
    private final int NEW_CIRCLE = 1008;
    private static final String TAG = "NewsListActivity";
    private TextView title;
    /**
     * Items asked for per page; a response holding fewer than this is treated as the last page.
     */
    private static final int pagesize = 20;
    private LinearLayout footerView;
    private RequestQueue mRequestQueue;
    private ListView postListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private NewsAdapter newsAdapter;
    /**
     * Running count of rows received, reset to the page length whenever a fresh adapter is built.
     */
    private int lastItem;
    private int scrollLast;
    /**
     * Id of the last row of the most recent non-empty page, sent as fromId to fetch the following
     * page.
     */
    private String lastId;
    /**
     * Set once the end of the data is reached, so scrolling stops requesting pages; cleared on
     * refresh.
     */
    private Boolean loadAll = false;
    /**
     * True while a page request is pending, so onScroll does not queue the same page again.
     */
    private Boolean loadingData = false;

    private ImageView circle_avatar;
    private TextView circle_title;
    private TextView circle_status;
    private TextView hideNotice;
    private RelativeLayout circle_notice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dt_activity_circledetail);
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
        initView();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initView() {
        mRequestQueue = SingleRequestQueue.getRequestQueue(getApplicationContext());
        postListView = (ListView) findViewById(R.id.postListView);
        postListView.setOnItemClickListener(this);
        // Adds the header before any adapter exists, since the adapter is only attached when the
        // first page arrives.
        setListViewHead();

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        title = (TextView) findViewById(R.id.title);
        title.setText("资讯快递");

        // "0" as fromId asks for the first page.
        getPostListData("0", pagesize);

        setLoadMore();
        setRefresh();
    }

    private void getPostListData(final String fromId, final int pagesize) {
        loadingData = true;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.newsList, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Cleared first so both the success and the failure branch re-enable paging
                    // and stop the refresh spinner.
                    loadingData = false;
                    swipeRefreshLayout.setRefreshing(false);
                    JSONObject jsonResponse = new JSONObject(response);
                        if (jsonResponse.optBoolean("success")) {
                            JSONArray value = jsonResponse.optJSONArray("value");
                            // With pagesize 20, a page of 7 items ends paging and shows the
                            // footer. A full page of exactly 20 keeps paging, and the next
                            // response then ends it through a short page or the end message.
                            if (value.length() < pagesize) {
                                loadAll = true;
                                lastItem += value.length();
                                setListViewFooter();
                            }
                            // A null adapter means the first page or a refresh, so a new adapter
                            // replaces the old rows instead of appending.
                            if (newsAdapter == null) {
                                newsAdapter = new NewsAdapter(getApplicationContext(), value);
                                postListView.setAdapter(newsAdapter);
                                lastItem = value.length();
                            } else {
                                newsAdapter.addData(value);
                                lastItem += value.length();
                            }
                            if (value.length() >= 1) {
                                // An empty page leaves lastId unchanged.
                                lastId = value.optJSONObject(value.length() - 1).optString("id");
                            }
                        } else {
                            // This exact server message marks the end of the data; any other
                            // failure message is shown as a toast.
                            if (jsonResponse.optString("message").equals("已经没有资讯了")) {
                                loadAll = true;
                                setListViewFooter();
                            } else {
                                Toast.makeText(NewsListActivity.this, jsonResponse.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Clearing the flag lets the next scroll retry the same fromId after a network
                // error.
                loadingData = false;
                swipeRefreshLayout.setRefreshing(false);
                Log.e("TAG", error.getMessage(), error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", getUid());
                params.put("fromId", fromId);
                // pageSize goes out as a decimal string, e.g. "20".
                params.put("pageSize", pagesize + "");
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    private void setListViewHead() {
        LinearLayout headView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.dt_circle_listhead, null);
        circle_avatar = (ImageView) headView.findViewById(R.id.circle_avatar);
        circle_title = (TextView) headView.findViewById(R.id.circle_title);
        circle_title.setText("资讯快递");
        circle_status = (TextView) headView.findViewById(R.id.circle_status);
        circle_status.setVisibility(View.GONE);
        hideNotice = (TextView) headView.findViewById(R.id.hideNotice);
        circle_notice = (RelativeLayout) headView.findViewById(R.id.circle_notice);
        circle_notice.setVisibility(View.GONE);
        postListView.addHeaderView(headView);
        // Fires the separate request that fills the header avatar.
        getNews();
    }

    public void getNews() {
        // Fetches the shared queue again, so this public method does not depend on initView having
        // set mRequestQueue.
        mRequestQueue = SingleRequestQueue.getRequestQueue(getApplicationContext());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.unReadNewsCount, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    if (jsonResponse.optBoolean("success")) {
                        JSONObject value = jsonResponse.getJSONObject("value");
                        // Only a successful response loads the logo URL, cropped by
                        // CircleTransform, into the header avatar.
                        Picasso.with(getApplicationContext()).load(value.optString("logo")).transform(new CircleTransform()).into(circle_avatar);
                    }
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", App.getUid());
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    private void setListViewFooter() {
        // Each call inflates and adds a new footer view; footerView keeps only the latest one, and
        // removeFooterView removes that one.
        footerView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.dt_view_nomore, null);
        postListView.addFooterView(footerView);
    }

    private void removeFooterView() {
        postListView.removeFooterView(footerView);
    }

    private void setLoadMore() {
        postListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Index of the last visible row, counting the header as position 0.
                scrollLast = firstVisibleItem + visibleItemCount - 1;
                // Example: firstVisibleItem 15 and visibleItemCount 6 give scrollLast 20; with 22
                // adapter rows, 20 + 3 >= 22, so the next page is requested if neither flag is
                // set.
                if (newsAdapter != null && scrollLast + 3 >= newsAdapter.getCount() && !loadAll && !loadingData) {
                    getPostListData(lastId, pagesize);
                }
            }
        });
    }

    private void setRefresh() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Dropping the adapter makes the next response build a new one, so the list
                // restarts from the first page.
                newsAdapter = null;
                getPostListData("0", pagesize);
                // Resetting after queueing still takes effect before the response, because Volley
                // delivers responses on the main thread after this handler returns.
                loadAll = false;
                removeFooterView();
            }
        });
    }

    /**
     * Same reload as the pull gesture, but it also shows the spinner, since no gesture started it.
     */
    private void refresh(){
        swipeRefreshLayout.setRefreshing(true);
        newsAdapter = null;
        getPostListData("0", pagesize);
        loadAll = false;
        removeFooterView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // skip the header (first) and the "no more" footer once it is added
        if(position > 0 && position < parent.getAdapter().getCount() - postListView.getFooterViewsCount()) {
            // The cast relies on the wrapped adapter returning JSONObject items for row positions.
            JSONObject data = (JSONObject) parent.getAdapter().getItem(position);
            Intent intent = new Intent(this, NewsActivity.class);
            intent.putExtra("title", data.optString("title"));
            intent.putExtra("content", data.optString("content"));
            // The list image style suffix from App is appended to the thumbnail URL before passing
            // it on.
            intent.putExtra("pic", data.optString("thumbnail") + App.listImgStyle);
            intent.putExtra("id", data.optString("id"));
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for NEW_CIRCLE triggers a reload; other results are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == NEW_CIRCLE){
            refresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page start and end are paired across onResume and onPause, so the analytics timing
        // covers the span while the list is visible.
        MobclickAgent.onPageStart("咨询快递列表");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("咨询快递列表");
        MobclickAgent.onPause(this);
    }
}
