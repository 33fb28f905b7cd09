/*
 * Lists the entries returned by the joinActionList endpoint for the current uid, in pages of
 * pagesize rows fetched by POST over Volley, and caches the first page in shared preferences. The
 * cached array is shown once the activity is created, then replaced by a fresh first page if the
 * network is up. Scrolling within five rows of the end asks for the rows after lastid until a
 * short page ends paging and adds an end-of-list footer. A pull-to-refresh, after a 2000 ms delay,
 * or a RESULT_OK from the play detail screen resets the paging state and reloads from "0".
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
import com.talrivio.talrivio.me.adapter.RegisterAdapter;
import com.talrivio.talrivio.play.Activity_PlayDetailActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPlayFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = RegisterPlayFragment.class.getName();
    private ListView listView;
    private LinearLayout footerView;
    private SwipeRefreshLayout mSwipeLayout;
    private SharedPreferences sharedPreferences;
    private int scrollLast;
    private int lastItem;
    private int gid;
    private int follow;
    private RequestQueue mRequestQueue;
    private RegisterAdapter adapter;
    /**
     * Message code sent by onRefresh and handled by mHandler.
     */
    private static final int REFRESH_COMPLETE = 0x110;
    /**
     * Request code passed to the detail screen and checked in onActivityResult.
     */
    private final int REGISTERPLAY = 1012;

    /**
     * 最后一条数据拿到是否是全部加载完毕
     */
    private static final int pagesize = 20;
    /**
     * Set when a reply holds fewer than pagesize rows; onScroll stops requesting pages while it is
     * true.
     */
    private Boolean loadAll = false;
    /**
     * Guards against stacking requests: set when a request is queued, cleared on reply or error.
     */
    private Boolean loadingData = false;
    private Boolean isFollow = false;
    /**
     * Id of the last row received or cached, sent as fromId for the next page; null until one is
     * known.
     */
    private String lastid = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dt_myplay_register, container, false);
        listView = (ListView) view.findViewById(R.id.myplay_register_listview);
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
        // Nothing stored gives "", which fails the length check below, so no cached adapter is
        // set.
        String data = sharedPreferences.getString("registerplay_data", "");
        try {
            if (data.length() > 1) {
                JSONArray value = new JSONArray(data);
                // Showing cached rows first keeps the list filled while the fresh request runs.
                adapter = new RegisterAdapter(getActivity().getApplicationContext(), value);
                listView.setAdapter(adapter);
                if (value.length() >= 1) {
                    lastid = value.getJSONObject(value.length() - 1).optString("id");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(Utils.isNetWork(getActivity().getApplicationContext())){

            // The field is cleared but the list keeps showing the cached rows until the first-page
            // reply installs a new adapter in their place.
            adapter = null;
            loadAll = false;
            loadingData = false;
            isFollow = false;
            initData("0", pagesize);
            mSwipeLayout.setRefreshing(false);

        }

        // Installed whether or not a network is available.
        setLoadMore();
    }

    /**
     * listview底端
     */
    private void setListViewFooter() {
        footerView = (LinearLayout) LayoutInflater.from(getActivity().getApplicationContext()).inflate(
                R.layout.dt_view_nomore, null);
        // Added by the reply handler whenever a short page arrives.
        listView.addFooterView(footerView);
    }

    /**
     * 移除listview的footer
     */
    private void removeFooterView() {
        // Called on each reload so the end marker is gone before the new first page arrives.
        listView.removeFooterView(footerView);
    }

    private Handler mHandler = new Handler() {
        @Override

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    // The 2000 ms delay leaves time for the fragment to detach; the reload is
                    // skipped then because initData needs the activity.
                    if (getActivity() == null) {
                        break;
                    }
                    // Resets the paging state so the reply rebuilds the list from scratch and
                    // scroll paging works again.
                    adapter = null;
                    loadAll = false;
                    loadingData = false;
                    isFollow = false;
                    initData("0", pagesize);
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
                // Last visible row index. Example: firstVisibleItem 5 and 10 visible rows give 14;
                // with 20 rows, 14 + 5 = 19 < 20, so nothing loads yet; one row further down
                // triggers the request.
                scrollLast = firstVisibleItem + visibleItemCount - 1;
                if (adapter != null && (scrollLast + 5) >= adapter.getCount() && !loadAll && !loadingData) {

                    initData(lastid, pagesize);
                }
            }
        });
    }

    private void initData(final String fromId, final int pagesize) {
        // Fetches the shared queue from SingleRequestQueue on every call.
        mRequestQueue = SingleRequestQueue.getRequestQueue(getActivity().getApplicationContext());
        // Raised before queuing so onScroll cannot start a second request for the same page.
        loadingData = true;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.joinActionList,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("TAG", "response -> " + response);
                        // A reply for a detached fragment is ignored.
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            // Reset before parsing so a reply that fails to parse, whose exception
                            // is swallowed below, does not block later loads.
                            loadingData = false;
                            JSONObject json = new JSONObject(response);
                            if (json.getBoolean("success")) {

                                JSONArray value = json.getJSONArray("value");
                                // Fewer rows than pagesize means no more pages. Example: 7 rows
                                // with pagesize 20 set loadAll and add the footer.
                                if (value.length() < pagesize) {
                                    loadAll = true;
                                    setListViewFooter();
                                }

                                // A null adapter means a reset happened, so this reply becomes the
                                // whole list; otherwise rows are appended.
                                if (adapter == null) {
                                    adapter = new RegisterAdapter(getActivity(), value);
                                    listView.setAdapter(adapter);
                                    lastItem = value.length();
                                } else {
                                    adapter.addData(value);
                                    lastItem = lastItem + value.length();

                                }

                                // lastid advances only when the page has rows.
                                if (value.length() >= 1) {
                                    JSONObject lastObject = value.getJSONObject(value.length() - 1);
                                    lastid = lastObject.optString("id");
                                }

                                // Only the first page is written to the cache read by
                                // onActivityCreated.
                                if(fromId.equals("0")){
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("registerplay_data",value.toString());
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
                // Clearing the flag lets the next scroll retry after a failed request.
                loadingData = false;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sends uid, fromId and pageSize as form fields; unlike the collection list, no
                // type field is added.
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", App.getUid());
                params.put("fromId", fromId);
                params.put("pageSize", "" + pagesize);
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Offline, the tap only shows the error helper's message.
        if(!Utils.isNetWork(getContext())){
            Utils.NetWorkError(getContext());
        }
        else {
            // The footer row, once it is added, holds no play data, so taps on it are ignored.
            if (position < (parent.getAdapter().getCount() - listView.getFooterViewsCount())) {
                // Here aid and typeCode are read straight from the row object, with no nested info
                // object.
                JSONObject info = (JSONObject) parent.getAdapter().getItem(position);
                Intent intent = new Intent(getActivity(), Activity_PlayDetailActivity.class);
                intent.putExtra("aid", info.optString("aid"));
                intent.putExtra("typeCode", info.optString("typeCode"));
                startActivityForResult(intent, REGISTERPLAY);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Defers the reload by 2000 ms through mHandler instead of running it here.
        mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the detail screen started with REGISTERPLAY reports RESULT_OK.
        if (requestCode == REGISTERPLAY && resultCode == Activity.RESULT_OK) {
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
        // Analytics page tracking starts here and ends in onPause under the same page name.
        MobclickAgent.onPageStart("玩乐-报名");
        MobclickAgent.onResume(getContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("玩乐-报名");
        MobclickAgent.onPause(getContext());
    }

}
