/*
 * Shows the list of likes ("赞"). Cached rows from SharedPreferences appear first, then pages of 20
 * are fetched by POST and appended as the user scrolls. initData is the one loader, called from
 * onCreate, from the scroll listener set in setLoadMore and from the delayed refresh handler,
 * which share the adapter, lastid, loadAll and loadingData fields. Setting the adapter to null
 * before a fromId "0" request makes the response build a new list instead of appending. Each
 * first-page response replaces the cache under "zan_data".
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
import com.talrivio.talrivio.message.adapter.ZanAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZanActivity extends BaseFragmentActivity implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = ZanActivity.class.getName();
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Message code that onRefresh posts; handleMessage only acts on this value.
     */
    private static final int REFRESH_COMPLETE = 0X110;
    //分页显示条数
    private static final int pagesize = 20;
    private RequestQueue mRequestQueue;
    private ListView listview;
    private TextView title;
    // 设置一个最后的数据加载完提示
    private LinearLayout footerView;
    /**
     * listview 滚动到的项
     */
    private int scrollLast;
    /**
     * listview 当前有多少数据
     */
    private int lastItem;
    //全局变量
    private ZanAdapter adapter;
    private int gid;
    private int follow;
    /**
     * Becomes true after a page shorter than pagesize. While true the scroll listener requests
     * nothing; onCreate and refresh reset it.
     */
    private Boolean loadAll = false;
    /**
     * True while a request is in flight, from initData until its response or error, so repeated
     * onScroll calls queue one request at most.
     */
    private Boolean loadingData = false;
    private Boolean isFollow = false;
    /**
     * Id of the last loaded row, used as fromId for the next page. It stays null until rows arrive
     * and is left as it is by an empty page.
     */
    private String lastid = null;
    private SharedPreferences sharedPreferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dt_message_zan);
        initToolBar();
        initView();
        // Shares the "configuration" file with SystemActivity, which keeps its own key,
        // "system_data".
        sharedPreferences = getSharedPreferences("configuration", MODE_PRIVATE);
        String data = sharedPreferences.getString("zan_data","");
        try {
            // Skips a missing entry. A cached empty array "[]" still passes and sets lastid to
            // "0".
            if(data.length() > 1){
                JSONArray array = new JSONArray(data);
                adapter = new ZanAdapter(ZanActivity.this,array);
                listview.setAdapter(adapter);
                lastid = array.length() > 0 ? array.getJSONObject(array.length() - 1).optString("id") : "0";
            }
        } catch (JSONException e) {
            // A broken cache entry is only printed, and the list stays empty until a network load
            // fills it.
            e.printStackTrace();
        }
        //如果有网络就加载
        if(Utils.isNetWork(ZanActivity.this)){
            // Clearing the adapter makes the first-page response build a new one. Until then the
            // cached rows stay on screen and the scroll listener, seeing null, asks for no pages.
            adapter = null;
            loadAll = false;
            loadingData = false;
            isFollow = false;
            initData("0",pagesize);
            // The spinner stops as soon as the request is queued, before any response.
            mSwipeLayout.setRefreshing(false);
        }
        // Set with or without a network, so the cached rows can page on from the cached lastid.
        setLoadMore();
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.iconfont_back);
        setSupportActionBar(toolbar);
        //返回
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The title is set here, so initView must run after initToolBar only for the list and
        // refresh views.
        title = (TextView) findViewById(R.id.title);
        title.setText("赞");
    }

    private void initView() {
        listview = (ListView) findViewById(R.id.listview);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setColorSchemeResources(R.color.orange);//刷新动画颜色
        mSwipeLayout.setOnRefreshListener(this);
    }
    private void setListViewFooter(){
        // Added when a response has fewer than pagesize rows, to mark the end of the list.
        footerView = (LinearLayout)LayoutInflater.from(getApplicationContext()).inflate(R.layout.dt_view_nomore, null);
        listview.addFooterView(footerView);
    }
    //删除 NO_MORE FOOTER VIEW
    private void removeFooterView(){
        // Called on refresh so the reloaded list drops the end marker from the earlier load.
        listview.removeFooterView(footerView);
    }
    private void setLoadMore(){
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Last visible adapter position; rows 30 to 37 on screen give 30 + 8 - 1 = 37.
                scrollLast = firstVisibleItem + visibleItemCount - 1;
                if(adapter != null){
                    // The load fires once the last visible row is two before the end or nearer.
                    // With 40 rows that is index 38 or 39.
                    if (scrollLast+2 >= adapter.getCount()) {
                        // Paging needs both flags false: not past a short page, and no request in
                        // flight.
                        if (loadAll == false && loadingData == false) {
                            initData(lastid,pagesize);
                        }
                    }
                }
            }
        });
    }

    /**
     * 加载数据
     * @param fromId 起始消息 id，"0" 表示第一页
     */
    private void initData(final String fromId, final int pagesize) {
        mRequestQueue = SingleRequestQueue.getRequestQueue(getApplicationContext());
        // Cleared when a response or an error arrives.
        loadingData = true;
        StringRequest request = new StringRequest(Request.Method.POST, Urls.getMyPraise,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Cleared before parsing, so a reply that throws JSONException still
                            // lets a later scroll retry.
                            loadingData = false;
                            JSONObject json = new JSONObject(response);
                            // When success is false only the flag changes; lastid stays, so the
                            // same page is asked for again on the next scroll.
                            if(json.getBoolean("success")){
                                JSONArray jsonArray = json.getJSONArray("value");
                                // A short page ends paging. With pagesize 20 a reply of 7 rows
                                // sets loadAll and adds the footer, and so does an empty reply.
                                if(jsonArray.length() < pagesize){
                                    loadAll = true;
                                    setListViewFooter();
                                }
                                // A null adapter means a fresh load from onCreate or refresh, so
                                // the rows replace the list; otherwise they are appended to it.
                                if (adapter == null)
                                {
                                    adapter = new ZanAdapter(getApplicationContext(),jsonArray);
                                    listview.setAdapter(adapter);
                                    lastItem = jsonArray.length();
                                }
                                else
                                {
                                    adapter.addData(jsonArray);
                                    // Counts rows since the last fresh load, for example 20 then
                                    // 20 + 7 = 27.
                                    lastItem = lastItem +jsonArray.length();
                                }
                                if(jsonArray.length() >= 1){
                                    JSONObject jsonObj = jsonArray.getJSONObject(jsonArray.length()-1);
                                    lastid = jsonObj.optString("id");
                                }
                                // Only the first page is cached, so each fresh load overwrites the
                                // single cached page.
                                if(fromId.equals("0")){
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("zan_data",jsonArray.toString());
                                    editor.apply();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("TAG", volleyError.getMessage(), volleyError);
                // Clearing the flag lets the next scroll near the end try again from the same
                // lastid.
                loadingData = false;
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley reads this map for the POST form body when the request is sent, using the
                // fromId and pagesize captured at the call.
                Map<String, String> map = new HashMap<>();
                map.put("uid", App.getUid());
                map.put("fromId", fromId);
                map.put("pageSize", ""+pagesize);
                return map;
            }
        };
        // Asynchronous: the listeners run later on the main thread, so the adapter and lastid are
        // unchanged when initData returns.
        mRequestQueue.add(request);
    }

    //重新刷新消息数据
    @Override
    public void onRefresh() {
        // The reload runs 2000 ms after the pull, through the handler case REFRESH_COMPLETE.
        mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
    }
    //下拉刷新handler
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Puts paging back to its start state and reloads the first page. The old rows
                // stay visible, with paging paused, until the response sets a new adapter.
                case REFRESH_COMPLETE:
                    //将状态重置为初值
                    adapter = null;
                    loadAll = false;
                    loadingData = false;
                    isFollow = false;
                    initData("0",pagesize);
                    // The pull spinner stops at once, while the reload is still pending.
                    mSwipeLayout.setRefreshing(false);
                    // Runs before the new response can add a footer, because that response is
                    // delivered later on this same thread.
                    removeFooterView();
                    break;
            }
        }
    };
    @Override
    protected void onResume() {
        super.onResume();
        //页面采集
        MobclickAgent.onPageStart("消息--赞");
        // Paired with onPause, which ends the same page name started here.
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("消息--赞");
        MobclickAgent.onPause(this);
    }
}
