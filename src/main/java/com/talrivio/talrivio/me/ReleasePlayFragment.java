/*
 * Shows the current user's own published play entries as a paged list with pull-to-refresh and
 * scroll-triggered loading. On activity creation it fills the list from a JSON array cached in
 * shared preferences, then, when a network is present, requests a fresh first page with fromId
 * "0". Each page is a Volley POST whose reply either builds the adapter or appends to it, moves
 * lastid to the last entry's id, and adds a "no more" footer when fewer than pagesize rows come
 * back. The loadingData and loadAll flags, shared by the scroll listener, the handler and the
 * callbacks, hold off scroll requests while one is pending or the end is reached.
 */
package com.talrivio.talrivio.me;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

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
import com.talrivio.talrivio.config.Urls;
import com.talrivio.talrivio.me.adapter.ReleaseAdapter;
import com.talrivio.talrivio.play.Activity_PlayDetailActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的玩乐-发布Fragment
 */
public class ReleasePlayFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Message code posted by onRefresh and matched in handleMessage.
     */
    private static final int REFRESH_COMPLETE = 0X110;

    private static final String TAG = ReleasePlayFragment.class.getName();

    private ListView listView;

    private ReleaseAdapter adapter;

    private int follow;

    private int gid;

    /**
     * Set when a page returns fewer than pagesize rows; only a refresh or a network reload clears
     * it again.
     */
    private Boolean loadAll = false;

    /**
     * True from queuing a request until its reply or error arrives; the scroll listener asks for
     * nothing while it is set.
     */
    private Boolean loadingData = false;

    /**
     * Rows received since the adapter was last built, e.g. 20 after the first page and 35 after a
     * 15-row second page.
     */
    private int lastItem;

    private int scrollLast;

    private Boolean isFollow = false;

    private RequestQueue mRequestQueue;

    private SharedPreferences sharedPreferences;

    private SwipeRefreshLayout mSwipeLayout;

    private LinearLayout footerView;

    /**
     * Rows asked for per page; a shorter reply means the list is complete.
     */
    private static final int pagesize = 20;
    /**
     * Sent as fromId for the next page; stays null until the cache or a reply supplies an id.
     */
    private String lastid = null;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    // The delayed message can arrive after the fragment has left its activity,
                    // when the reload would have no context.
                    if (getActivity() == null) {
                        break;
                    }
                    // A null adapter makes the next reply replace the list instead of appending to
                    // it.
                    adapter = null;
                    loadAll = false;
                    loadingData = false;
                    isFollow = false;
                    initData("0", pagesize);
                    mSwipeLayout.setRefreshing(false);
                    // The footer is removed now; if the reloaded first page is short again, its
                    // reply adds one back.
                    removeFooterView();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dt_myplay_release, container, false);
        listView = (ListView) view.findViewById(R.id.myplay_release_listview);
        listView.setOnItemClickListener(this);

        mSwipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setColorSchemeResources(R.color.orange);
        // Pull gestures reach onRefresh, which only schedules the reload.
        mSwipeLayout.setOnRefreshListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cache is written only by first-page replies, under "releaseplay_data".
        sharedPreferences = getActivity().getSharedPreferences("configuration", Context.MODE_PRIVATE);
        String data = sharedPreferences.getString("releaseplay_data", "");
        try {
            // Length above 1 skips the empty default; a parse failure is only printed and leaves
            // the list without an adapter.
            if (data.length() > 1) {
                JSONArray value = new JSONArray(data);
                adapter = new ReleaseAdapter(getActivity().getApplicationContext(), value);
                listView.setAdapter(adapter);
                if (value.length() >= 1) {
                    // Taking lastid from the cache lets scroll paging continue from cached rows.
                    lastid = value.getJSONObject(value.length() - 1).optString("id");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Without a network only the cached page is shown, and paging still works from that
        // adapter, starting after its last id.
        if (Utils.isNetWork(getActivity().getApplicationContext())) {
            // Dropping the cached adapter makes the first reply build a new one rather than append
            // page one after the cached rows.
            adapter = null;
            loadAll = false;
            loadingData = false;
            isFollow = false;
            initData("0", pagesize);
            mSwipeLayout.setRefreshing(false);
        }
        setLoadMore();
    }

    private void setListViewFooter() {
        // footerView keeps the most recently added footer, which is the one removeFooterView takes
        // out.
        footerView = (LinearLayout) LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.dt_view_nomore, null);
        listView.addFooterView(footerView);
    }

    private void removeFooterView() {
        listView.removeFooterView(footerView);
    }

    /**
     * 设置列表ListView 滚动监听，加载更多
     */
    private void setLoadMore() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Example: first visible 10 and 8 visible give 17; with 20 rows, 17 + 5 >= 20
                // requests the next page.
                scrollLast = firstVisibleItem + visibleItemCount - 1;

                // With no adapter yet, scrolling requests nothing.
                if (adapter != null && (scrollLast + 5 >= adapter.getCount()) && !loadAll && !loadingData) {

                    initData(lastid, pagesize);

                }
            }
        });
    }

    private void initData(final String fromId, final int pagesize) {

        mRequestQueue = SingleRequestQueue.getRequestQueue(getActivity().getApplicationContext());

        // Set before queuing so scroll events arriving meanwhile do not queue the same page again.
        loadingData = true;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.BASIC_PLAY,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("TAG", "response -> " + response);
                        // A reply after detaching returns here, before loadingData is cleared.
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            // loadingData is cleared here and in the error listener, so the next
                            // scroll after a failed page asks for it again.
                            loadingData = false;
                            JSONObject json = new JSONObject(response);
                            // A reply with success false, or malformed JSON caught below, changes
                            // nothing beyond clearing loadingData.
                            if (json.getBoolean("success")) {
                                JSONArray value = json.getJSONArray("value");
                                // Example: 20 asked and 13 returned marks the end; exactly 20
                                // keeps paging, and a later empty reply ends it.
                                if (value.length() < pagesize) {
                                    loadAll = true;
                                    setListViewFooter();
                                }
                                if (adapter == null) {
                                    adapter = new ReleaseAdapter(getActivity(), value);
                                    listView.setAdapter(adapter);
                                    lastItem = value.length();
                                } else {
                                    adapter.addData(value);
                                    lastItem = lastItem + value.length();
                                }

                                // An empty page leaves lastid unchanged.
                                if (value.length() >= 1) {
                                    JSONObject lastObject = value.getJSONObject(value.length() - 1);
                                    lastid = lastObject.optString("id");
                                }

                                // Only first-page replies replace the cache, so it holds at most
                                // pagesize rows of the newest data.
                                if (fromId.equals("0")) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("releaseplay_data", value.toString());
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
            @Override
            protected Map<String, String> getParams() {
                // uid and ownerUserId both carry App.getUid(); pageSize goes as a string.
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", App.getUid());
                params.put("fromId", fromId);
                params.put("pageSize", "" + pagesize);
                params.put("ownerUserId", App.getUid());
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Offline, the click only shows the network error.
        if (!Utils.isNetWork(getContext())) {
            Utils.NetWorkError(getContext());
            return;
        }
        // The footer row, once it is added, is skipped, because it is not an entry.
        if (position < parent.getAdapter().getCount() - listView.getFooterViewsCount()) {
            JSONObject info = (JSONObject) parent.getAdapter().getItem(position);

            // optString yields "" for a missing stat, so an entry without stat opens the detail
            // screen like an approved one.
            if (info.optString("stat").equals("0")) {
                Toast.makeText(getContext(),"审核中",Toast.LENGTH_SHORT).show();
            }else if (info.optString("stat").equals("2")) {
                Toast.makeText(getContext(),"未通过审核",Toast.LENGTH_SHORT).show();
            }else {
                Intent intent = new Intent(getActivity(), Activity_PlayDetailActivity.class);
                // The detail screen receives the entry's aid and typeCode as strings.
                intent.putExtra("aid", info.optString("aid"));
                intent.putExtra("typeCode",info.optString("typeCode"));
                startActivity(intent);
            }
        }
    }

    @Override
    public void onRefresh() {
        // The reload runs 2000 ms later through the handler, which also stops the spinner.
        mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd and onPause below so the analytics library times this page.
        MobclickAgent.onPageStart("我的玩乐--发布"); //统计页面
        MobclickAgent.onResume(getContext());          //统计时长
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("我的玩乐--发布");
        MobclickAgent.onPause(getContext());
    }
}
