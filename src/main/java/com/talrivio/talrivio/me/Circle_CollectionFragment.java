/*
 * Shows a paged list of collected circle items from the server, first from a cached copy in
 * SharedPreferences and then from the network. Each request is a POST whose fromId is either "0"
 * for the first page or lastid for the next one. A scroll listener asks for the next page near the
 * end of the list, gated by the shared flags loadAll and loadingData. Pull-to-refresh, or a detail
 * screen returning RESULT_OK, resets those flags and the adapter and reloads from "0". Only a
 * successful first page overwrites the cache, and tapping a row opens the post detail screen with
 * the row's pid.
 */
package com.talrivio.talrivio.me;

import android.app.Activity;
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
import com.talrivio.talrivio.config.Urls;
import com.talrivio.talrivio.me.adapter.Circle_collectionAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Circle_CollectionFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private RequestQueue mRequestQueue;
    private ListView listView;
    private Circle_collectionAdapter adapter;
    private static final String TAG = Circle_CollectionFragment.class.getName();
    private int gid;
    private int follow;
    private int lastItem;
    private SharedPreferences sharedPreferences;
    /**
     * Page size sent to the server; a page shorter than this marks the end of the list.
     */
    private static final int pagesize = 20;
    private final int POST_DETAIL = 1010;
    /**
     * Becomes true once a short page arrives; scroll loads stop until a refresh clears it.
     */
    private Boolean loadAll = false;
    /**
     * True while a request is in flight, so the scroll listener does not queue duplicates.
     */
    private Boolean loadingData = false;
    private Boolean isFollow = false;
    /**
     * Id of the last item received or cached, sent as fromId for the next page; stays null until
     * the first non-empty page arrives or is read from the cache.
     */
    private String lastid = null;
    private LinearLayout footerView;
    private int scrollLast;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Message code the handler uses to run the delayed pull-to-refresh reload.
     */
    private static final int REFRESH_COMPLETE = 0X110;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dt_collection_circle, container, false);
        listView = (ListView) view.findViewById(R.id.collection_circle_listview);
        listView.setOnItemClickListener(this);

        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setColorSchemeResources(R.color.orange);
        mSwipeLayout.setOnRefreshListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        sharedPreferences = getActivity().getSharedPreferences("configuration", Context.MODE_PRIVATE);

        // A missing entry reads as empty text, so the length check skips parsing and no adapter is
        // made from the cache.
        String data = sharedPreferences.getString("circle_collection_data", "");
        try {
            if (data.length() > 1) {
                JSONArray value = new JSONArray(data);
                // Showing the cached page at once keeps the list filled until the network answer
                // arrives.
                adapter = new Circle_collectionAdapter(getActivity().getApplicationContext(), value);
                listView.setAdapter(adapter);
                if (value.length() >= 1) {
                    lastid = value.getJSONObject(value.length() - 1).optString("id");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (Utils.isNetWork(getActivity().getApplicationContext())) {
            // The cached adapter is dropped but stays on the list; the first network page then
            // builds a new adapter that replaces it rather than appending to the cached rows.
            adapter = null;
            loadAll = false;
            loadingData = false;
            isFollow = false;
            initData("0", pagesize);
            mSwipeLayout.setRefreshing(false);
        }
        // The listener is set even when offline, but it loads nothing until an adapter exists.
        setLoadMore();
    }

    private void setListViewFooter() {
        footerView = (LinearLayout) LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.dt_view_nomore, null);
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
                // Example: firstVisibleItem 10 and visibleItemCount 8 give scrollLast 17; with 20
                // rows, 17 + 5 >= 20, so the page after lastid is requested.
                scrollLast = firstVisibleItem + visibleItemCount - 1;
                if (adapter != null && scrollLast + 5 >= adapter.getCount() && !loadAll && !loadingData) {
                    initData(lastid, pagesize);
                }
            }
        });
    }

    /**
     * Posts uid, fromId, type and pageSize. A new adapter is made only when adapter is null;
     * otherwise rows are appended, and lastid advances to the last row received.
     */
    private void initData(final String fromId, final int pagesize) {
        mRequestQueue = SingleRequestQueue.getRequestQueue(getActivity().getApplicationContext());
        // Set before the request is queued so scroll events arriving meanwhile do not request the
        // same page again. It is cleared on a response and on an error.
        loadingData = true;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.collection,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("TAG", "response -> " + response);
                        // A detached fragment has no views or preferences to update, so the
                        // response is dropped.
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            loadingData = false;
                            JSONObject json = new JSONObject(response);
                            // When success is false, nothing changes apart from loadingData being
                            // cleared.
                            if (json.getBoolean("success")) {
                                JSONArray value = json.getJSONArray("value");
                                // Example: 13 rows against a page size of 20 mark the end and add
                                // the "no more" footer. A final page of exactly 20 rows sets
                                // nothing, so the next request, returning 0 rows, adds the footer.
                                if (value.length() < pagesize) {
                                    loadAll = true;
                                    setListViewFooter();
                                }
                                // The adapter is null after a reset or the first load, so the list
                                // is replaced. Otherwise the new page is appended.
                                if (adapter == null) {
                                    adapter = new Circle_collectionAdapter(getActivity(), value);
                                    listView.setAdapter(adapter);
                                    lastItem = value.length();
                                } else {
                                    adapter.addData(value);
                                    lastItem = lastItem + value.length();
                                }
                                // An empty page leaves lastid where it was.
                                if (value.length() >= 1) {
                                    JSONObject lastObject = value.getJSONObject(value.length() - 1);
                                    lastid = lastObject.optString("id");
                                }
                                // Only the first page is cached, replacing the earlier copy, so
                                // the next start shows the newest first page.
                                if (fromId.equals("0")) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("circle_collection_data", value.toString());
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
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("uid", App.getUid());
                map.put("fromId", fromId);
                map.put("type", "2");
                map.put("pageSize", pagesize + "");
                return map;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!Utils.isNetWork(getContext())) {
            Utils.NetWorkError(getContext());
        } else {
            // The "no more" footer row, once it is added, is skipped so that a tap on it does not
            // try to open a post.
            if (position < parent.getAdapter().getCount() - listView.getFooterViewsCount()) {
                // The row's "info" object carries the pid the detail screen is opened with.
                JSONObject info = ((JSONObject) parent.getAdapter().getItem(position)).optJSONObject("info");
                Intent it = new Intent(getActivity(), PostDetailWebActivity.class);
                it.putExtra("pid", info.optString("pid"));
                startActivityForResult(it, POST_DETAIL);
            }
        }
    }

    @Override
    public void onRefresh() {
        // The reload runs through the handler after 2000 ms, and the spinner keeps showing until
        // then.
        mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    // If the fragment was detached during the delay, the reload is skipped.
                    if (getActivity() == null) {
                        break;
                    }
                    adapter = null;
                    loadAll = false;
                    loadingData = false;
                    isFollow = false;
                    initData("0", pagesize);
                    // The spinner is hidden as soon as the request is queued, not when it answers.
                    mSwipeLayout.setRefreshing(false);
                    // Takes off the "no more" footer so that paging can add it again for the new
                    // list.
                    removeFooterView();
                    break;
            }
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A detail screen that finishes with RESULT_OK triggers the same reset and reload as
        // pull-to-refresh, without the delay.
        if (requestCode == POST_DETAIL && resultCode == Activity.RESULT_OK) {
            adapter = null;
            loadAll = false;
            loadingData = false;
            isFollow = false;
            initData("0", pagesize);
            mSwipeLayout.setRefreshing(false);
            removeFooterView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPageStart here and onPageEnd in onPause bracket the analytics timing of this page.
        MobclickAgent.onPageStart("我的收藏——圈子");
        MobclickAgent.onResume(getContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("我的收藏——圈子");
        MobclickAgent.onPause(getContext());
    }
}
