/*
 * Shows the current uid's collected play items as a paged list, with the first page cached in
 * shared preferences. When the activity is created, any cached array is shown at once; if the
 * network is up, page one is then fetched again over Volley and replaces it. Scrolling near the
 * end requests the rows after lastid and appends them until a page shorter than pagesize ends
 * paging and adds a footer. Pull-to-refresh and a RESULT_OK return from the detail screen both
 * reset the paging flags and reload from fromId "0". Tapping a row opens the detail screen with
 * values read from that item's nested info object.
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
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.Utils;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.config.Urls;
import com.talrivio.talrivio.me.adapter.Play_CollectionAdapter;
import com.talrivio.talrivio.play.Activity_PlayDetailActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Play_CollectionFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = Play_CollectionFragment.class.getName();
    private ListView listView;
    private LinearLayout footerView;
    private SwipeRefreshLayout mSwipeLayout;
    private SharedPreferences sharedPreferences;
    private int scrollLast;
    private int lastItem;
    private int gid;
    private int follow;
    private RequestQueue mRequestQueue;
    private Play_CollectionAdapter adapter;
    /**
     * What code posted by onRefresh and handled by mHandler to run the delayed reload.
     */
    private static final int REFRESH_COMPLETE = 0x110;
    /**
     * Request code for the detail screen; onActivityResult reloads only for this code together
     * with RESULT_OK.
     */
    private final int ACTIVITY_DETAIL = 1010;

    /**
     * 最后一条数据拿到是否是全部加载完毕
     */
    private static final int pagesize = 20;
    /**
     * Set once a page comes back with fewer than pagesize rows; blocks scroll paging until a
     * refresh or a detail result clears it.
     */
    private Boolean loadAll = false;
    /**
     * True while a request is pending, so the many onScroll callbacks do not queue another page
     * meanwhile; both the response and the error listener clear it.
     */
    private Boolean loadingData = false;
    private Boolean isFollow = false;
    /**
     * Id of the last item received or cached; sent as fromId to fetch the page after it. Stays
     * null until the first non-empty page arrives or is read from the cache.
     */
    private String lastid = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dt_collection_play, container, false);
        listView = (ListView) view.findViewById(R.id.collection_play_listview);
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
        // A missing key yields "", which the length check below skips, leaving the list without an
        // adapter until the network reply arrives.
        String data = sharedPreferences.getString("play_collection_data", "");
        try {
            if (data.length() > 1) {
                JSONArray value = new JSONArray(data);
                // The cached first page is shown right away, so the list is not blank while the
                // fresh request runs.
                adapter = new Play_CollectionAdapter(getActivity().getApplicationContext(), value);
                listView.setAdapter(adapter);
                if (value.length() >= 1) {
                    lastid = value.getJSONObject(value.length() - 1).optString("id");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With a network, only the field is cleared (the list keeps showing the cached rows), so
        // the first-page reply builds a new adapter instead of appending to the cached ones.
        if(Utils.isNetWork(getActivity().getApplicationContext())){
            adapter = null;
            loadAll = false;
            loadingData = false;
            isFollow = false;
            initData("0", pagesize);
            mSwipeLayout.setRefreshing(false);
        }
        // Attached even when offline, so a list built from the cache can page on from the cached
        // lastid.
        setLoadMore();
    }

    /**
     * listview底端
     */
    private void setListViewFooter() {
        footerView = (LinearLayout) LayoutInflater.from(getActivity().getApplicationContext()).inflate(
                R.layout.dt_view_nomore, null);
        // Added from the reply handler each time a page comes back short, marking the end of the
        // list.
        listView.addFooterView(footerView);
    }

    /**
     * 移除listview的footer
     */
    private void removeFooterView() {
        // Runs on every reload to clear the end-of-list marker before the new first page arrives.
        listView.removeFooterView(footerView);
    }

    /**
     * Created without a looper argument, so it uses the looper of the thread that constructs the
     * fragment.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    // After the delay the fragment may be detached; initData needs the activity
                    // for a context, so the reload is skipped.
                    if (getActivity() == null) {
                        break;
                    }
                    // Same reset as a fresh start: a null adapter makes the reply build a new
                    // list, and clearing loadAll and loadingData re-enables scroll paging.
                    adapter = null;
                    loadAll = false;
                    loadingData = false;
                    isFollow = false;
                    initData("0", pagesize);
                    // Stops the swipe spinner at once without waiting for the reply.
                    mSwipeLayout.setRefreshing(false);
                    removeFooterView();
                    break;
            }
        }
    };

    /**
     * 加载更多
     */
    private void setLoadMore() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Index of the last row on screen. Example: firstVisibleItem 12 with 8 visible
                // rows gives 19; with 20 rows loaded, 19 + 5 = 24 >= 20, so the page after lastid
                // is requested.
                scrollLast = firstVisibleItem + visibleItemCount - 1;
                // A null adapter (after a reset, before its first reply) blocks paging, as do
                // loadAll and a pending request.
                if (adapter != null && (scrollLast + 5) >= adapter.getCount() && !loadAll && !loadingData) {
                    initData(lastid, pagesize);
                }
            }
        });
    }

    private void initData(final String fromId, final int pagesize) {
        // Gets the shared queue from SingleRequestQueue using the application context.
        mRequestQueue = SingleRequestQueue.getRequestQueue(getActivity().getApplicationContext());
        // Set before the request is queued so scroll events arriving meanwhile do not start a
        // second load.
        loadingData = true;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.collection,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("TAG", "response -> " + response);
                        // Replies can arrive after the fragment is detached; the list and the
                        // cache are then left untouched.
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            // Cleared before parsing, so a malformed reply, whose JSONException is
                            // dropped below, still lets scrolling try again.
                            loadingData = false;
                            JSONObject json = new JSONObject(response);
                            if (json.getBoolean("success")) {

                                JSONArray value = json.getJSONArray("value");
                                // A page shorter than pagesize is the last. Example: 13 rows with
                                // pagesize 20 set loadAll and add the footer; exactly 20 rows keep
                                // paging open, and the next request may return 0 rows.
                                if (value.length() < pagesize) {
                                    loadAll = true;
                                    setListViewFooter();
                                }
                                // After a reset the reply replaces the list; otherwise its rows
                                // are appended to the current adapter.
                                if (adapter == null) {
                                    adapter = new Play_CollectionAdapter(getActivity(), value);
                                    listView.setAdapter(adapter);
                                    lastItem = value.length();
                                } else {
                                    adapter.addData(value);
                                    lastItem = lastItem + value.length();

                                }
                                // An empty page keeps the previous lastid.
                                if (value.length() >= 1) {
                                    JSONObject lastObject = value.getJSONObject(value.length() - 1);
                                    lastid = lastObject.optString("id");
                                }
                                // Only first-page replies are cached, so the stored array is what
                                // onActivityCreated shows before the next fetch.
                                if(fromId.equals("0")){
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("play_collection_data",value.toString());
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
                // Without this, one failed request would leave loadingData true and stop scroll
                // paging until a refresh.
                loadingData = false;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Form fields of the POST: fromId "0" is what every reload sends, otherwise it is
                // the id of the last row held; type is fixed at "3".
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", App.getUid());
                params.put("fromId", fromId);
                params.put("pageSize", "" + pagesize);
                params.put("type", "3");
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // With no network only the error helper runs and no screen opens.
        if(!Utils.isNetWork(getContext())){
            Utils.NetWorkError(getContext());
        }
        else {
            // The footer row, once it is added, is skipped so a tap on it does not try to cast it
            // to a JSONObject.
            if (position < (parent.getAdapter().getCount() - listView.getFooterViewsCount())) {
                JSONObject info = (JSONObject) parent.getAdapter().getItem(position);
                // aid and typeCode sit in the item's nested info object; optJSONObject returns
                // null when that key is absent.
                info = info.optJSONObject("info");
                Log.e("aid", info.optString("aid"));
                Log.e("typeCode", info.optString("typeCode"));
                Intent intent = new Intent(getActivity(), Activity_PlayDetailActivity.class);
                intent.putExtra("aid", info.optString("aid"));
                intent.putExtra("typeCode", info.optString("typeCode"));
                // Started for a result so onActivityResult can reload when the detail screen
                // returns RESULT_OK.
                startActivityForResult(intent, ACTIVITY_DETAIL);
            }
        }

    }

    @Override
    public void onRefresh() {
        // The reload is deferred by 2000 ms through mHandler; the spinner keeps showing until the
        // handler stops it.
        mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes or a cancelled result leave the list as it is.
        if (requestCode == ACTIVITY_DETAIL && resultCode == Activity.RESULT_OK) {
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
        // Page start and end calls are paired in onResume and onPause with the same page name so
        // the analytics agent can time the visit.
        MobclickAgent.onPageStart("我的收藏-玩乐");
        MobclickAgent.onResume(getContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("我的收藏-玩乐");
        MobclickAgent.onPause(getContext());
    }
}
