/*
 * Shows the system message list. A cached first page from SharedPreferences is shown at once, then
 * pages of 20 are fetched by POST and appended as the list is scrolled. initData is the one
 * loader; onCreate, the scroll listener from setLoadMore and the delayed refresh handler all call
 * it, and they share the adapter, lastid, loadAll and loadingData fields. A null adapter means the
 * next response starts a fresh list, so callers set it to null before asking for fromId "0". Each
 * first-page response is written back to the cache under "system_data".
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
import com.talrivio.talrivio.message.adapter.SystemAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemActivity extends BaseFragmentActivity implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = SystemActivity.class.getName();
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
    private SystemAdapter adapter;
    private int gid;
    private int follow;
    /**
     * Set once a page comes back shorter than pagesize. While true, scrolling requests no more
     * pages until onCreate or a refresh resets it.
     */
    private Boolean loadAll = false;
    /**
     * True from the moment initData queues a request until its response or error arrives, so
     * repeated onScroll calls do not queue the same page twice.
     */
    private Boolean loadingData = false;
    private Boolean isFollow = false;
    /**
     * Id of the last row loaded, sent as fromId for the next page. Null until rows arrive, and an
     * empty page leaves it unchanged.
     */
    private String lastid = null;
    private SharedPreferences sharedPreferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dt_message_system);
        initToolBar();
        initView();
        // The same "configuration" file is used by ZanActivity, which keeps its rows under its own
        // key, "zan_data".
        sharedPreferences = getSharedPreferences("configuration", MODE_PRIVATE);
        String data = sharedPreferences.getString("system_data","");
        try {
            // The length check skips a missing entry. A cached empty array, written as "[]", still
            // passes and leaves lastid at "0".
            if(data.length() > 1){
                JSONArray array = new JSONArray(data);
                adapter = new SystemAdapter(SystemActivity.this,array);
                listview.setAdapter(adapter);
                lastid = array.length() > 0 ? array.getJSONObject(array.length() - 1).optString("id") : "0";
            }
        } catch (JSONException e) {
            // A broken cache entry is only printed; the list stays empty until the network load
            // below fills it.
            e.printStackTrace();
        }
        //如果有网络就加载
        if(Utils.isNetWork(SystemActivity.this)){
            // The adapter is cleared so the first-page response builds a new one. Until it arrives
            // the list view still shows the cached rows, and the scroll listener, seeing a null
            // adapter, asks for no pages.
            adapter = null;
            loadAll = false;
            loadingData = false;
            isFollow = false;
            initData("0",pagesize);
            // The spinner is turned off as soon as the request is queued, not when it completes.
            mSwipeLayout.setRefreshing(false);
        }
        // Installed with or without a network, so scrolling the cached rows can page on from the
        // cached lastid.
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
    }

    private void initView() {
        listview = (ListView) findViewById(R.id.listview);
        title = (TextView) findViewById(R.id.title);
        title.setText("系统消息");
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setColorSchemeResources(R.color.orange);//刷新动画颜色
        mSwipeLayout.setOnRefreshListener(this);
    }
    private void setListViewFooter(){
        // Called when a response holds fewer than pagesize rows, to mark the end of the list.
        footerView = (LinearLayout)LayoutInflater.from(getApplicationContext()).inflate(R.layout.dt_view_nomore, null);
        listview.addFooterView(footerView);
    }
    //删除 NO_MORE FOOTER VIEW
    private void removeFooterView(){
        // Used by the refresh handler so a reloaded list does not keep the end marker from the
        // earlier load.
        listview.removeFooterView(footerView);
    }
    private void setLoadMore(){
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Adapter position of the last visible row; rows 10 to 17 on screen give 10 + 8 -
                // 1 = 17.
                scrollLast = firstVisibleItem + visibleItemCount - 1;
                if(adapter != null){
                    // The next page is requested when the last visible row is two before the end
                    // of the adapter or nearer. With 20 rows that is index 18 or 19, so a fast fling
                    // straight to the last row loads too.
                    if (scrollLast+2 >= adapter.getCount()) {
                        // loadAll stops paging after a short page, and loadingData stops a second
                        // request while one is in flight.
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
        // The flag is cleared when a response or an error arrives.
        loadingData = true;
        StringRequest request = new StringRequest(Request.Method.POST, Urls.getMyMessageInfo,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Cleared before parsing, so a body that throws JSONException still
                            // lets the next scroll retry.
                            loadingData = false;
                            JSONObject json = new JSONObject(response);
                            // With success false nothing else changes: lastid stays, so a later
                            // scroll asks for the same page again.
                            if(json.getBoolean("success")){
                                JSONArray jsonArray = json.getJSONArray("value");
                                // A short page ends paging. For example 13 rows with pagesize 20
                                // sets loadAll and adds the footer; an empty page does the same.
                                if(jsonArray.length() < pagesize){
                                    loadAll = true;
                                    setListViewFooter();
                                }
                                // A null adapter marks a fresh load from onCreate or refresh, so
                                // these rows replace the list; otherwise they are appended.
                                if (adapter == null)
                                {
                                    adapter = new SystemAdapter(getApplicationContext(),jsonArray);
                                    listview.setAdapter(adapter);
                                    lastItem = jsonArray.length();
                                }
                                else
                                {
                                    adapter.addData(jsonArray);
                                    // Running count since the last fresh load, for example 20 then
                                    // 20 + 13 = 33.
                                    lastItem = lastItem +jsonArray.length();
                                }
                                if(jsonArray.length() >= 1){
                                    JSONObject jsonObj = jsonArray.getJSONObject(jsonArray.length()-1);
                                    lastid = jsonObj.optString("id");
                                }

                                // Only a first page is cached, so the entry holds one page and is
                                // overwritten on every fresh load.
                                if(fromId.equals("0")){
                                    //使用SharedPreferences,缓存第一页系统消息
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("system_data",jsonArray.toString());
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
                // Clearing the flag lets the next scroll near the end retry from the same lastid.
                loadingData = false;
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley reads this map for the POST form body when the request is sent; fromId
                // and pagesize are the values captured when initData was called.
                Map<String, String> map = new HashMap<>();
                map.put("uid", App.getUid());
                map.put("fromId", fromId);
                map.put("pageSize", ""+pagesize);
                return map;
            }
        };
        // The call is asynchronous: Volley delivers the listeners later on the main thread, so the
        // adapter has not changed when initData returns.
        mRequestQueue.add(request);
    }

    //重新刷新消息数据
    @Override
    public void onRefresh() {
        // The reload waits 2000 ms after the pull before running.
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
                // Resets paging to its start state and reloads the first page. The old rows stay
                // visible, with paging paused by the null adapter, until the response builds a new
                // adapter.
                case REFRESH_COMPLETE:
                    //将状态重置为初值
                    adapter = null;
                    loadAll = false;
                    loadingData = false;
                    isFollow = false;
                    initData("0",pagesize);
                    // Stops the pull spinner at once, while the reload is still in flight.
                    mSwipeLayout.setRefreshing(false);
                    // Runs before the new response can add a footer, since that response is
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
        MobclickAgent.onPageStart("消息--系统消息");
        // onPause ends the same page name that is started here, keeping page tracking paired.
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("消息--系统消息");
        MobclickAgent.onPause(this);
    }
}
