/*
 * Shows a paged list of play items from Urls.BASIC_CHOICE, with a cached start, swipe refresh and
 * loading triggered by scrolling. onActivityCreated first fills the list from the page-one copy
 * cached in SharedPreferences, then, when online, requests page one afresh. Each reply either
 * creates the adapter or appends to it, records the last aid in lastid and, for page one, rewrites
 * the cache. The scroll listener asks for the page after lastid as the view nears the end;
 * loadingData blocks new requests while one is outstanding, and loadAll stops loading once a page
 * comes back short. A pull-down waits two seconds, cancels pending requests and reloads from page
 * one.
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
import com.talrivio.talrivio.play.adapter.ChoiceAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoiceFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = ChoiceFragment.class.getName();
    private ListView listView;
    private ChoiceAdapter adapter;
    private RequestQueue mRequestQueue;
    private LinearLayout footerView;
    /**
     * Running count of rows received since the adapter was last created.
     */
    private int lastItem;
    private int scrollLast;
    /**
     * Set once a page returns fewer than pagesize rows; it stops further scroll loads until a
     * refresh resets it.
     */
    private Boolean loadAll = false;
    private Boolean loadingData = false;
    private SharedPreferences sharedPreferences;
    private SwipeRefreshLayout mSwipeLayout;
    private static final int REFRESH_COMPLETE = 0X110;
    private int gid;
    private int follow;
    private Boolean isFollow = false;
    /**
     * Number of rows asked for per request; a reply with fewer rows than this counts as the last
     * page.
     */
    private static final int pagesize = 20;
    /**
     * "aid" of the last item received or shown from the cache, sent as fromId for the next page;
     * "0" asks for the first page.
     */
    private String lastid = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dt_play_choice, container, false);
        listView = (ListView) view.findViewById(R.id.choice_listview);
        listView.setOnItemClickListener(this);
        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_swipe_ly);
        /*设置刷新时动画的颜色，可以设置4个*/
        mSwipeLayout.setColorSchemeResources(R.color.orange);
        mSwipeLayout.setOnRefreshListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        sharedPreferences = getActivity().getSharedPreferences("configuration", Context.MODE_PRIVATE);
        // The cached first page, written by initData when fromId is "0"; the default "" means
        // nothing is cached.
        String data = sharedPreferences.getString("choice_data", "");
        try {
            // A length above 1 skips the empty default; a cached "[]" still builds an empty
            // adapter, with lastid set to "0".
            if (data.length() > 1) {
                JSONArray value = new JSONArray(data);
                adapter = new ChoiceAdapter(getActivity().getApplicationContext(), value);
                listView.setAdapter(adapter);
                lastid = value.length() > 0 ? value.getJSONObject(value.length() - 1).optString("aid") : "0";
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (Utils.isNetWork(getActivity().getApplicationContext())) {
            // Dropping the cached adapter makes the first reply build a new one and replace it in
            // the list, instead of appending page one after the cached rows.
            adapter = null;
            loadAll = false;
            loadingData = false;
            isFollow = false;
            initData("0", pagesize);
            // Hides the spinner at once, while the request is still pending.
            mSwipeLayout.setRefreshing(false);
        }
        // The listener is attached whether or not the network is up; it sends nothing while
        // adapter is null.
        setLoadMore();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        if (!Utils.isNetWork(getContext())) {
            Utils.NetWorkError(getContext());

        } else {
            // The "no more" footer has no play behind it; every data row, the last included, opens.
            if (parent.getAdapter().getItem(position) instanceof JSONObject) {
                try {
                    JSONObject activity = (JSONObject) parent.getAdapter().getItem(position);
                    Intent intent = new Intent(getActivity(), Activity_PlayDetailActivity.class);
                    // getString throws if aid or typeCode is absent, so no detail screen opens for
                    // such a row.
                    intent.putExtra("aid", activity.getString("aid"));
                    intent.putExtra("typeCode", activity.getString("typeCode"));
                    Log.e("code", activity.getString("typeCode"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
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

            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Gives the index of the last visible row. For example, a first row of 10 with 6
                // visible gives 15, and 15 + 5 >= 20 rows in the adapter starts the next page.
                scrollLast = firstVisibleItem + visibleItemCount - 1;

                if (adapter != null) {
                    if (scrollLast + 5 >= adapter.getCount()) {
                        if (!loadAll && !loadingData) {
                            // Continues from lastid, the aid of the last row held.
                            initData(lastid, pagesize);
                        }
                    }
                }
            }
        });
    }

    private void initData(final String fromId, final int pagesize) {
        // The request is tagged with TAG below, so the refresh can call cancelAll(TAG) on the
        // queue from SingleRequestQueue.
        mRequestQueue = SingleRequestQueue.getRequestQueue(getActivity().getApplicationContext());
        // Set before sending and cleared on a reply or an error.
        loadingData = true;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.BASIC_CHOICE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG + "_data", response);
                        // A reply can arrive after the fragment has left its activity, when
                        // getActivity() would be null; such replies are dropped.
                        if (!isAdded()) return;
                        try {
                            // Cleared before parsing, so a malformed reply still lets a later
                            // scroll retry.
                            loadingData = false;
                            JSONObject json = new JSONObject(response);
                            // A false success leaves the list and the paging state unchanged.
                            if (json.getBoolean("success")) {
                                JSONArray value = json.getJSONArray("value");
                                // For example, 13 rows against a page size of 20 marks the end and
                                // adds the no-more footer; exactly 20 rows allows another request,
                                // and a later empty page then ends the list.
                                if (value.length() < pagesize) {
                                    loadAll = true;
                                    setListViewFooter();
                                }
                                // A null adapter means a first load or a refresh, so this reply
                                // replaces whatever the list showed.
                                if (adapter == null) {
                                    adapter = new ChoiceAdapter(getActivity(), value);
                                    listView.setAdapter(adapter);
                                    lastItem = value.length();
                                } else {
                                    adapter.addData(value);
                                    lastItem = lastItem + value.length();
                                }
                                // An empty page leaves lastid as it was.
                                if (value.length() >= 1) {
                                    JSONObject lastObj = value.getJSONObject(value.length() - 1);
                                    lastid = lastObj.optString("aid");
                                }
                                // Only page one is cached, and it overwrites the previous copy, so
                                // the next start shows these rows before the network answers.
                                if (fromId.equals("0")) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("choice_data", value.toString());
                                    editor.apply();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e(TAG, volleyError.getMessage(), volleyError);
                        // Clearing the flag lets the next scroll retry the same fromId.
                        loadingData = false;
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Volley sends these as form fields in the POST body.
                params.put("uid", App.getUid());
                params.put("fromId", fromId);
                params.put("pageSize", pagesize + "");
                return params;
            }
        };
        stringRequest.setTag(TAG);
        mRequestQueue.add(stringRequest);
    }

    /**
     * Runs the refresh after the delay, unless the fragment has left: drops the answers still
     * awaited, resets paging state and reloads the first page, replacing the adapter.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    if (!isAdded()) break;
                    SingleRequestQueue.getRequestQueue(getActivity().getApplicationContext()).cancelAll(TAG);
                    adapter = null;
                    loadAll = false;
                    loadingData = false;
                    isFollow = false;
                    initData("0", pagesize);
                    mSwipeLayout.setRefreshing(false);
                    // Removes the footer a short page added, so a fresh one appears only if the
                    // reloaded data ends early.
                    removeFooterView();
                    break;
            }
        }
    };

    @Override
    public void onRefresh() {
        // The list reloads only when the message fires two seconds later, and the spinner stays
        // visible until then.
        mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page timing started here is closed in onPause under the same page name.
        MobclickAgent.onPageStart("玩乐详情");
        MobclickAgent.onResume(getContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("玩乐详情");
        MobclickAgent.onPause(getContext());
    }
}
