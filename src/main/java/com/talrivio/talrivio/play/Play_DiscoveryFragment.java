/*
 * Shows a paged list fetched by POST from Urls.BASIC_PLAY and keeps a copy of the first page in
 * the "configuration" preferences under "play_discovery_data". onActivityCreated first fills the
 * list from that copy. When the network is reachable, it then resets paging and requests page "0".
 * A scroll listener asks for the next page, keyed by lastid, and pull-to-refresh goes through
 * mHandler two seconds later to cancel tagged requests and start over. initData and its listeners
 * share adapter, lastid, loadAll and loadingData. A page shorter than pagesize ends paging and
 * adds the "no more" footer, and the last "aid" of each page becomes the next fromId. Tapping a
 * row opens Activity_PlayDetailActivity with that row's aid and typeCode.
 */
package com.talrivio.talrivio.play;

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
import com.talrivio.talrivio.play.adapter.Play_DiscoveryAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Play_DiscoveryFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = Play_DiscoveryFragment.class.getName();

    private ListView listView;
    private Play_DiscoveryAdapter adapter;
    /**
     * Set when a page returns fewer than pagesize items, which stops the scroll listener from
     * asking for more; only onActivityCreated and a refresh clear it.
     */
    private Boolean loadAll = false;
    /**
     * Set before each request and cleared in the response and error listeners, so onScroll does
     * not send a second request for the same page.
     */
    private Boolean loadingData = false;
    private Boolean isFollow = false;
    private LinearLayout footerView;
    private RequestQueue mRequestQueue;
    private int scrollLast;
    /**
     * The "aid" of the last item received, sent as fromId for the next page; null until the cache
     * or a non-empty page sets it.
     */
    private String lastid = null;
    private int follow, gid;
    private SwipeRefreshLayout mSwipeLayout;
    private int lastItem;
    private SharedPreferences sharedPreferences;
    /**
     * Message code that onRefresh posts and mHandler matches; it has no other meaning.
     */
    private static final int REFRESH_COMPLETE = 0X110;
    private static final int pagesize=20;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dt_play_discovery, container, false);
        listView = (ListView) view.findViewById(R.id.discovery_listview);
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
        // A missing entry comes back as the default "", which the length test below skips.
        String data = sharedPreferences.getString("play_discovery_data", "");
        JSONArray value = null;
        try {
            // A cached "[]" passes this test but gives an empty array, so lastid becomes "0" and
            // the next scroll request starts from the first page.
            if (data.length() > 1) {
                value = new JSONArray(data);
                adapter = new Play_DiscoveryAdapter(getActivity().getApplicationContext(), value);
                listView.setAdapter(adapter);
                lastid = value.length() > 0 ? value.getJSONObject(value.length() - 1).optString("aid") : "0";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // When online, the cached adapter is dropped so the page-"0" response builds a new
        // adapter; the cached rows stay on screen until it arrives. Offline, the cached rows and
        // their lastid drive paging.
        if (Utils.isNetWork(getActivity().getApplicationContext())) {
            adapter = null;
            loadAll = false;
            loadingData = false;
            isFollow = false;
            initData("0", pagesize);
            mSwipeLayout.setRefreshing(false);
        }
        // Installed in both cases; the listener does nothing while adapter is null.
        setLoadMore();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The "no more" footer has no JSON item behind it; every data row, the last included, opens.
        if (parent.getAdapter().getItem(position) instanceof JSONObject) {
            try {
                JSONObject activity = (JSONObject) parent.getAdapter().getItem(position);
                Intent intent = new Intent(getActivity(), Activity_PlayDetailActivity.class);
                // getString throws if "aid" or "typeCode" is missing, and the catch below then
                // skips navigation.
                intent.putExtra("aid", activity.getString("aid"));
                intent.putExtra("typeCode", activity.getString("typeCode"));
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    private void setListViewFooter() {
        // A new footer view is inflated on each call, and footerView always holds the newest one
        // for removeFooterView.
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
                // Index of the last visible row. Example: firstVisibleItem 10 and visibleItemCount
                // 8 give 17. With 20 items, 17 + 3 >= 20, so the next page is requested three rows
                // before the end.
                scrollLast = firstVisibleItem + visibleItemCount - 1;
                if (adapter != null && scrollLast + 3 >= adapter.getCount() && loadAll == false && loadingData == false) {
                    initData(lastid, pagesize);
                }

            }
        });
    }

    private void initData(final String fromId, final int pagesize) {
        mRequestQueue = SingleRequestQueue.getRequestQueue(getActivity().getApplicationContext());
        loadingData = true;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.BASIC_PLAY,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG + "_data", response);
                        // The code below uses getActivity() and listView, so a response that
                        // arrives after the fragment is detached is ignored.
                        if (!isAdded()) return;
                        try {
                            // Cleared before parsing, so a body that fails to parse still lets the
                            // scroll listener try again.
                            loadingData = false;
                            JSONObject json = new JSONObject(response);
                            if (json.getBoolean("success")) {
                                JSONArray value = json.getJSONArray("value");
                                // A full page of 20 leaves paging open. A page of 7 marks the end
                                // and shows the footer.
                                if (value.length() < pagesize) {
                                    loadAll = true;
                                    setListViewFooter();
                                }
                                // adapter is null after startup or a refresh, so page "0" replaces
                                // the list; later pages are appended.
                                if (adapter == null) {
                                    adapter = new Play_DiscoveryAdapter(getActivity(), value);
                                    listView.setAdapter(adapter);
                                    lastItem = value.length();
                                } else {
                                    adapter.addData(value);
                                    lastItem = lastItem + value.length();
                                }
                                // An empty page leaves lastid as it was.
                                if (value.length() >= 1) {
                                    JSONObject lastObject = value.getJSONObject(value.length() - 1);
                                    lastid = lastObject.optString("aid");
                                }

                                // Only the first page is cached, and it overwrites the earlier
                                // copy, so the next launch shows the newest first page.
                                if (fromId.equals("0")) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("play_discovery_data", value.toString());
                                    editor.apply();
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.getMessage(), error);
                loadingData = false;
            }
        }) {
            // Sent as form fields of the POST body.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", App.getUid());
                params.put("fromId", fromId);
                params.put("pageSize", "" + pagesize);
                return params;
            }
        };
        // The tag lets the refresh handler cancel every request from this fragment that is still
        // queued.
        stringRequest.setTag(TAG);
        mRequestQueue.add(stringRequest);
    }

    @Override
    public void onRefresh() {
        // The refresh spinner keeps turning until mHandler handles this message two seconds later.
        mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case REFRESH_COMPLETE:
                    // Skipped once the fragment has left. Drops the answers still awaited and resets
                    // all paging state before asking for page "0" again. Without clearing loadAll,
                    // the scroll listener would never load past the first page after a refresh.
                    if (!isAdded()) break;
                    SingleRequestQueue.getRequestQueue(getActivity().getApplicationContext()).cancelAll(TAG);
                    adapter = null;
                    loadAll = false;
                    loadingData = false;
                    isFollow = false;
                    initData("0", pagesize);
                    mSwipeLayout.setRefreshing(false);
                    // Removes the footer of the previous end of list; initData adds a new one if
                    // the reloaded data is short again.
                    removeFooterView();
                    break;
            }
        }

        ;
    };

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name, so the analytics library can
        // time this screen.
        MobclickAgent.onPageStart("发现玩乐");
        MobclickAgent.onResume(getContext());
    }


    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("发现玩乐");
        MobclickAgent.onPause(getContext());
    }

}
