/*
 * Shows a paged list of headlines under a closable ad banner and opens a detail screen for the
 * tapped item. initData first shows the first page saved in the "configuration" preferences, then
 * asks the server for a fresh first page. Each answer either builds a new HeadlineAdapter or
 * appends to the current one, and records the id of the last item. The scroll listener sends that
 * id as fromId to fetch the next page. loadingData and loadAll stop duplicate or useless requests.
 * A swipe refresh waits through a delayed Handler message, then resets the paging state and
 * reloads the first page and the ad.
 */
package com.talrivio.talrivio.headline;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.circle.PostDetailWebActivity;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.Utils;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.config.Urls;
import com.talrivio.talrivio.headline.adapter.HeadlineAdapter;
import com.talrivio.talrivio.play.Activity_PlayDetailActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for row taps, banner and close-icon clicks, and
 * swipe-to-refresh.
 */
public class HeadlinesFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private ListView listView;
    private HeadlineAdapter adapter;
    private LinearLayout footerView;
    private ImageView headAD;
    private TextView icon_cancel;
    private RelativeLayout rl_ad;
    /**
     * Index of the last visible row, recomputed on every scroll event and compared against the
     * adapter's count.
     */
    private int scrollLast;
    /**
     * loadingData is true while a headline request is in flight, and loadAll becomes true once a
     * page returns fewer than pagesize items; either one blocks onScroll from asking for more.
     */
    private Boolean loadAll = false, loadingData = false;
    /**
     * Sent as pageSize, and also the threshold below which a page is treated as the last one.
     */
    private static final int pagesize = 20;
    private RequestQueue mRequestQueue;
    private static final String TAG = HeadlinesFragment.class.getName();
    private SharedPreferences sharedPreferences;

    private SwipeRefreshLayout mSwipeLayout;
    private static final int REFRESH_COMPLETE = 0X110;

    private Boolean isFollow = false;
    /**
     * Cleared when the user closes the banner, so later refreshes in this fragment instance no
     * longer reload the ad.
     */
    private Boolean flag_ad = true;
    /**
     * Stays empty until an ad answer supplies appLink; a banner click does nothing while it is
     * empty.
     */
    private String adurl = "";
    /**
     * Id of the last loaded headline, used as fromId for the next page; it is only advanced by
     * answers that contain items.
     */
    private String lastid = null;
    /**
     * Once non-empty, it is sent as "aid" in the next ad request.
     */
    private String lastAdId = "";

    /**
     * The no-argument Handler is bound to the looper of the thread that creates the fragment, so
     * handleMessage touches the views on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    // With the adapter cleared, the first-page answer builds a new adapter and
                    // replaces the list instead of appending to the old rows.
                    adapter = null;
                    loadAll = false;
                    loadingData = false;
                    isFollow = false;
                    initHeadline(App.getUid(), "0", pagesize);
                    // The reload may have more pages, so the old "no more" footer goes; a short
                    // first page adds it again in the response handler.
                    removeFooterView();
                    if (flag_ad) {
                        initAD(App.getUid());
                    }
                    // The spinner stops as soon as the request is queued, not when the data
                    // arrives.
                    mSwipeLayout.setRefreshing(false);
                    break;

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dt_headline, container, false);
        listView = (ListView) view.findViewById(R.id.headline_listView);
        listView.setOnItemClickListener(this);
        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.orange);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData needs both the views from onCreateView and getActivity(), so it runs here
        // rather than in onCreateView.
        initData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!Utils.isNetWork(getContext())) {
            Utils.NetWorkError(getContext());
        } else {
            // Position 0 is the ad header added in setListViewHead, and the position after the
            // headline rows is the "no more" footer once it is added, so neither opens a detail
            // screen.
            if (position > 0 && position < parent.getAdapter().getCount() - listView.getFooterViewsCount()) {// 防止点击footerView 时
                // The list's adapter wraps the header, so getItem(position) already skips it; with
                // 20 rows, the header and a footer, getCount is 22 and positions 1 to 20 pass the
                // check.
                try {
                    JSONObject item = (JSONObject) parent.getAdapter().getItem(position);
                    JSONObject info = item.optJSONObject("info");
                    // A missing "type" makes getInt throw, which the catch below logs; types other
                    // than 1, 2 and 3 open nothing.
                    if (item.getInt("type") == 3) {
                        Intent intent = new Intent(getActivity(), Activity_PlayDetailActivity.class);// 该方法要传参aid,typecode
                        intent.putExtra("aid", info.optString("aid"));
                        intent.putExtra("typeCode", info.optString("typeCode"));
                        startActivity(intent);
                    } else if (item.getInt("type") == 2) {
                        Intent intent = new Intent(getActivity(), PostDetailWebActivity.class);
                        // pid is read as an int and passed on as a string.
                        intent.putExtra("pid", "" + info.getInt("pid"));
                        startActivity(intent);
                    } else if (item.getInt("type") == 1) {
                        Intent intent = new Intent(getActivity(), NewsActivity.class);
                        intent.putExtra("id", info.getString("id"));
                        intent.putExtra("title", info.optString("title"));
                        intent.putExtra("content", info.optString("content"));
                        // The thumbnail URL gets App.listImgStyle appended before it is passed to
                        // the news screen.
                        intent.putExtra("pic", info.optString("thumbnail") + App.listImgStyle);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.headAD:
                if (!Utils.isNetWork(getContext())) {
                    Utils.NetWorkError(getContext());
                } else {
                    if (!adurl.equals("")) {

                        Log.e("url", adurl);
                        Intent intent = new Intent(getActivity(), ADActivity.class);
                        intent.putExtra("url", adurl);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.icon_cancel:
                // Only this banner instance is hidden; flag_ad keeps the refresh handler from
                // calling initAD again.
                flag_ad = false;
                rl_ad.setVisibility(View.GONE);
                break;
        }
    }

    private void setListViewHead(String uid) {
        // The icon font is read from the assets each time the header is built.
        Typeface iconfont = Typeface.createFromAsset(getActivity().getAssets(), "iconfont/iconfont.ttf");
        LinearLayout headView = (LinearLayout) LayoutInflater.from(getActivity().getApplicationContext()).inflate(
                R.layout.dt_headline_ad, null);
        headAD = (ImageView) headView.findViewById(R.id.headAD);
        headAD.setOnClickListener(this);
        rl_ad = (RelativeLayout) headView.findViewById(R.id.rl_ad);
        icon_cancel = (TextView) headView.findViewById(R.id.icon_cancel);
        icon_cancel.setTypeface(iconfont);
        icon_cancel.setOnClickListener(this);
        // This runs from initData before any adapter is set, which is the order older ListView
        // versions require for header views.
        listView.addHeaderView(headView);
        // The ad request goes out now, but initData hides the ad row right after, so it only shows
        // once this answer arrives.
        initAD(uid);
    }

    private void setListViewFooter() {
        footerView = (LinearLayout) LayoutInflater.from(getActivity().getApplicationContext()).inflate(
                R.layout.dt_view_nomore, null);
        // Each call inflates a new footer and keeps only the newest one in footerView, which is
        // the one that removeFooterView removes.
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
                // Example: firstVisibleItem 10 and visibleItemCount 8 give 17; with 20 headlines
                // in the adapter, 17 + 3 >= 20 requests the next page. adapter.getCount excludes
                // the header and footer, unlike totalItemCount.
                scrollLast = firstVisibleItem + visibleItemCount - 1;
                if (adapter != null) {
                    if (scrollLast + 3 >= adapter.getCount()) {
                        if (!loadAll && !loadingData) {
                            initHeadline(App.getUid(), lastid, pagesize);
                        }
                    }
                }
            }
        });
    }

    private void initData() {
        // The shared queue is created from the application context, so it does not hold on to this
        // activity.
        mRequestQueue = SingleRequestQueue.getRequestQueue(getActivity().getApplicationContext());
        setListViewHead(App.getUid());
        sharedPreferences = getActivity().getSharedPreferences("configuration", Activity.MODE_PRIVATE);
        // The default is an empty string, and the length check skips it, so a first launch shows
        // nothing until the network answers.
        String data = sharedPreferences.getString("headline_data", "");
        try {
            if (data.length() > 1) {
                JSONArray value = new JSONArray(data);
                adapter = new HeadlineAdapter(getActivity().getApplicationContext(), value);
                listView.setAdapter(adapter);
                // The next page follows the cached one; an empty cache starts from the first page.
                lastid = value.length() > 0 ? value.getJSONObject(value.length() - 1).optString("id") : "0";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The ad row stays hidden until an ad answer with an image makes it visible.
        rl_ad.setVisibility(View.GONE);
        if (Utils.isNetWork(getActivity().getApplicationContext())) {

            // Clearing the adapter makes the fresh first page replace the cached rows instead of
            // being appended after them.
            adapter = null;
            loadAll = false;
            loadingData = false;
            isFollow = false;
            // fromId "0" asks for the first page, and it is also the case whose answer gets
            // written back to the cache.
            initHeadline(App.getUid(), "0", pagesize);
            // The spinner is switched off in case it was showing; this first load does not wait on
            // a swipe.
            mSwipeLayout.setRefreshing(false);
        }
        // Paging is wired last; until an adapter exists, onScroll does nothing.
        setLoadMore();
    }

    private void initAD(final String uid) {
        // The ad is fetched with a POST carrying uid and, after the first answer, the previous
        // ad's id.
        StringRequest adRequest = new StringRequest(Request.Method.POST, Urls.BASIC_HEADAD, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // getActivity() is null once the fragment has been detached, and the views below
                // would no longer belong to a screen.
                if (getActivity() == null) {
                    return;
                }
                Log.e(TAG + "_ad", "response -> " + response);
                // The row is hidden first and shown again only for a successful answer whose
                // imageUrl is neither empty nor the text "null".
                rl_ad.setVisibility(View.GONE);
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.optBoolean("success")) {
                        JSONObject ad = result.optJSONObject("value");
                        lastAdId = ad.optString("id");

                        String imageurl=ad.optString("imageUrl");
                        if(imageurl.equals("")||imageurl.equals("null")){

                            rl_ad.setVisibility(View.GONE);
                        }else {

                            // The placeholder drawable shows in the banner until the image has
                            // downloaded.
                            Picasso.with(getActivity().getApplicationContext()).load(imageurl).placeholder(getResources().getDrawable(R.drawable.kdefaultimage351)).into(headAD);
                            rl_ad.setVisibility(View.VISIBLE);
                            icon_cancel.setVisibility(View.VISIBLE);
                        }

                        // The link is stored even when there is no image, but the hidden banner
                        // cannot be clicked.
                        adurl = ad.optString("appLink");
                    } else {
                        rl_ad.setVisibility(View.GONE);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed ad request is only logged; the banner keeps whatever state it had.
                Log.e(TAG, error.getMessage(), error);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", uid);
                if (!lastAdId.equals("")) {
                    params.put("aid", lastAdId);
                }
                return params;
            }
        };
        mRequestQueue.add(adRequest);
    }


    private void initHeadline(final String uid, final String fromId, final int pagesize) {
        // This flag is set before queueing and cleared on the answer or a network error, so a
        // failed page is asked for again on the next scroll.
        loadingData = true;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.BASIC_headline,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // An answer that comes after the user has left the screen is dropped.
                        if (getActivity() == null) {
                            return;
                        }
                        Log.e(TAG + "_data", response);
                        try {
                            // The flag is cleared before parsing, so a malformed answer still lets
                            // the next scroll ask again.
                            loadingData = false;
                            JSONObject result = new JSONObject(response);
                            if (result.getBoolean("success")) {
                                JSONArray value = result.optJSONArray("value");
                                Log.e("message_size", value.length() + "");
                                // Example: with pagesize 20, a page of 12 items sets loadAll and
                                // shows the footer, and onScroll stops requesting.
                                if (value.length() < pagesize) {
                                    loadAll = true;
                                    setListViewFooter();
                                }
                                // The adapter is null on the first network load and after a
                                // refresh, so those answers replace the list; other answers append
                                // to it.
                                if (adapter == null) {
                                    adapter = new HeadlineAdapter(getActivity().getApplicationContext(), value);
                                    listView.setAdapter(adapter);

                                } else {
                                    adapter.addData(value);
                                }
                                if (value.length() >= 1) {
                                    JSONObject lastItem = value.getJSONObject(value.length() - 1);
                                    lastid = lastItem.optString("id");
                                }
                                // Only first pages are cached, and each one overwrites the
                                // previous value, so the next launch shows the latest first page.
                                if (fromId.equals("0")) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("headline_data", value.toString());
                                    editor.apply();
                                }
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.getMessage(), error);
                // Clearing the flag here lets the same page be requested again on the next scroll.
                loadingData = false;
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", uid);
                params.put("fromId", fromId);
                params.put("pageSize", pagesize + "");
                return params;
            }
        };
        mRequestQueue.add(stringRequest);

    }

    @Override
    public void onRefresh() {
        // The 2000 ms delay keeps the refresh spinner visible before the handler reloads and stops
        // it.
        mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Analytics page tracking is opened here and closed in onPause, so the two calls stay
        // paired with the fragment's visibility.
        MobclickAgent.onPageStart("头条");
        MobclickAgent.onResume(getContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("头条");
        MobclickAgent.onPause(getContext());
    }
}
