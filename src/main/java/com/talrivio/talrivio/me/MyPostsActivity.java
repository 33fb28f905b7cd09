/*
 * Lists the posts of the owner given by getUid() in a paged, pull-to-refreshable list, and opens a
 * tapped post in PostDetailWebActivity. initData shows the first page cached in SharedPreferences.
 * If the network is up, it requests page "0" and lets the response replace both the list and the
 * cache. Paging here is keyed by lastid, the pid of the last post received, not by a row count.
 * loadingData and loadAll gate the scroll-triggered loads, and a refresh resets them after a
 * two-second delay.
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
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.talrivio.talrivio.circle.PostDetailWebActivity;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.Utils;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.common.base.BaseFragmentActivity;
import com.talrivio.talrivio.config.Urls;
import com.talrivio.talrivio.me.adapter.MyPostsAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPostsActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = MyPostsActivity.class.getName();
    /**
     * The what-code of the delayed message that onRefresh sends and mHandler handles.
     */
    private static final int REFRESH_COMPLETE = 0x110;
    /**
     * Page size sent to the server; a shorter page sets loadAll and ends scroll loading.
     */
    private static final int pagesize = 20;
    private Boolean loadAll = false;
    private Boolean loadingData = false;
    private MyPostsAdapter adapter;

    private SwipeRefreshLayout mSwipeLayout;

    private TextView title;

    private SharedPreferences sharedPreferences;

    private Boolean isFollow = false;
    private int gid;
    private int follow;
    private RequestQueue mRequestQueue;
    private ListView listView;
    /**
     * Running count of received rows; paging in this class uses lastid instead.
     */
    private int lastItem;
    private int scrollLast;
    private LinearLayout footerView;
    /**
     * Cursor for the next page: the pid of the last post received. It starts at "0", the same
     * value the first-page request sends.
     */
    private String lastid = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dt_myposts);
        initToolBar();
        initView();
        initData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // When offline, a tap only shows the error from Utils.NetWorkError and opens nothing.
        if(!Utils.isNetWork(this)){
            Utils.NetWorkError(this);
        }else{
            // A tap on the "no more" footer, once it is added, does nothing; any other row's
            // JSONObject supplies the "pid" passed to PostDetailWebActivity.
            if(position>=parent.getAdapter().getCount()-listView.getFooterViewsCount()){

            }else{
                JSONObject data = (JSONObject) parent.getAdapter().getItem(position);
                Intent intent = new Intent(this, PostDetailWebActivity.class);
                intent.putExtra("pid", data.optString("pid"));
                startActivity(intent);
            }
        }
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.iconfont_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyPostsActivity.this.finish();
            }
        });
    }

    private void initView() {
        title = (TextView) findViewById(R.id.title);

        listView = (ListView) findViewById(R.id.myposts_listview);
        listView.setOnItemClickListener(this);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setColorSchemeResources(R.color.orange);
        mSwipeLayout.setOnRefreshListener(this);
    }

    private void initData() {
        Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");
        mRequestQueue = SingleRequestQueue.getRequestQueue(getApplicationContext());

        title.setText("我的帖子");
        sharedPreferences = getSharedPreferences("configuration", MODE_PRIVATE);
        String data = sharedPreferences.getString("myposts_data", "");
        try {
            // Requires more than one character, so a missing entry (the empty default) is skipped;
            // malformed JSON is only printed and leaves the list empty.
            if (data.length() > 1) {
                JSONArray value = new JSONArray(data);
                adapter = new MyPostsAdapter(this, value);
                listView.setAdapter(adapter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(Utils.isNetWork(this)){
            // Drops the cached adapter reference, so the first response builds a new adapter and
            // replaces the cached rows instead of appending to them.
            adapter = null;
            loadAll = false;
            loadingData = false;
            isFollow = false;

            getPosts("0", pagesize);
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
                // Index of the last visible row; for example, 10 + 8 - 1 = 17, and 17 + 5 >= 20
                // rows requests the page after lastid while no load is running and the end has not
                // been reached.
                scrollLast = firstVisibleItem + visibleItemCount - 1;
                if (adapter != null && scrollLast + 5 >= adapter.getCount() && !loadAll && !loadingData) {
                    getPosts(lastid, pagesize);
                }
            }
        });
    }

    private void getPosts(final String fromId, final int pagesize) {
        mRequestQueue= SingleRequestQueue.getRequestQueue(getApplicationContext());
        loadingData = true;
        // Volley runs this listener on the main thread, so it updates the list, flags and cursor
        // directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.postOtherList, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("myPost", "response -> " + response);
                try {
                    loadingData = false;
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        JSONArray value = json.getJSONArray("value");
                        // Fewer posts than requested marks the last page; for example, 7 of 20
                        // sets loadAll and adds the no-more footer.
                        if(value.length()<pagesize){
                            loadAll = true;
                            setListViewFooter();
                        }
                        // A null adapter means a first load or a reset, so the page starts a new
                        // list; otherwise the posts are appended to the existing adapter.
                        if(adapter == null){
                            adapter = new MyPostsAdapter(MyPostsActivity.this, value);
                            listView.setAdapter(adapter);
                            lastItem = value.length();
                        }else{
                            adapter.addData(value);
                            lastItem +=  value.length();
                        }
                        // Only a non-empty page moves the cursor. An empty page keeps lastid, but
                        // because 0 is less than the page size it also sets loadAll, so the same
                        // request is not repeated.
                        if(value.length()>=1){
                            JSONObject lastPost = value.getJSONObject(value.length()-1);
                            lastid = lastPost.optString("pid");
                        }
                        // Only the first page is cached, and it overwrites the earlier copy;
                        // appended pages are never stored.
                        if(fromId.equals("0")){
                            final SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("myposts_data", value.toString());
                            editor.apply();
                        }
                    }
                } catch (JSONException e) {}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
                loadingData = false;
            }
        }) {
            // fromId is the pid cursor and ownerUserId selects whose posts are listed, while uid
            // is the current user from App.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", App.getUid());
                params.put("fromId", fromId);
                params.put("pageSize", pagesize+"");
                params.put("ownerUserId", getUid());
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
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
                    // lastid is not cleared here, but getPosts is passed "0" directly, and its
                    // response then sets lastid from the new first page; removeFooterView lets
                    // scrolling load again.
                    adapter = null;
                    loadAll = false;
                    loadingData = false;
                    isFollow = false;
                    getPosts("0", pagesize);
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
        MobclickAgent.onPageStart("我的帖子");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("我的帖子");
        MobclickAgent.onPause(this);
    }

}
