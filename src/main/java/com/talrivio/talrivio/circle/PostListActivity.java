/*
 * Shows the posts of one circle, identified by the "gid" intent extra, in a paged ListView whose
 * header carries the circle's avatar, title, announcement and a follow toggle. Pages are fetched
 * by POST through the shared Volley queue: getPostListData sends the pid of the last post seen as
 * fromId, and its response either creates the PostAdapter or appends to it, updating lastId,
 * loadAll and the "no more" footer. The scroll listener asks for the next page near the end of the
 * list, guarded by loadingData and loadAll. Pull-to-refresh and OK results from the composer or
 * the post detail screen clear the adapter and reload from "0". The follow label toggles through a
 * confirmation dialog whose request updates isFollow and the label only when the server reports
 * success.
 */
package com.talrivio.talrivio.circle;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.circle.Adapter.PostAdapter;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.Utils;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.common.base.BaseFragmentActivity;
import com.talrivio.talrivio.config.Urls;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帖子列表
 */
public class PostListActivity extends BaseFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "PostListActivity";
    private RequestQueue mRequestQueue;
    private ListView postListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView circle_avatar;
    private TextView circle_title;
    private TextView circle_status;
    private TextView notice;
    private TextView hideNotice;
    private RelativeLayout circle_notice;
    /**
     * Request code for the post composer; onActivityResult matches on it to refresh and then open
     * the new post.
     */
    private final int NEW_CIRCLE = 1008;
    private PostAdapter postAdapter;
    private int gid;
    private TextView title;
    /**
     * Posts requested per page; a response shorter than this marks the list as fully loaded.
     */
    private static final int pagesize = 20;
    private LinearLayout footerView;
    /**
     * Set when a page comes back short or the server says there are no more posts; it stops scroll
     * loading until a refresh clears it.
     */
    private Boolean loadAll = false;
    private int scrollLast;
    /**
     * True from the moment a page request is queued until its answer or error arrives, so scroll
     * callbacks don't queue duplicate requests.
     */
    private Boolean loadingData = false;
    /**
     * Request code for the post detail screen; an OK result from it reloads the list.
     */
    private final int POST_DETAIL = 1011;
    /**
     * pid of the last post in the most recent non-empty page, sent as fromId to fetch the page
     * after it.
     */
    private String lastId;
    /**
     * Running count of posts received across pages.
     */
    private int lastItem;
    /**
     * Raw "follow" extra from the launching intent; 1 means the user already follows this circle.
     */
    private int follow;
    /**
     * Current follow state, which decides whether a tap offers to follow or to unfollow; only
     * successful follow/unfollow responses change it.
     */
    private Boolean isFollow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dt_activity_circledetail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // An empty toolbar title leaves the separate title TextView as the only visible title.
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.iconfont_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
    }

    /**
     * setListViewHead must run before the follow-state block below, because it is what assigns
     * circle_status; the header is also added before any adapter is set, since the adapter is only
     * created when the first page arrives.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initView() {
        mRequestQueue = SingleRequestQueue.getRequestQueue(getApplicationContext());
        postListView = (ListView) findViewById(R.id.postListView);
        postListView.setOnItemClickListener(this);
        setListViewHead();

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.orange);

        title = (TextView) findViewById(R.id.title);
        title.setText(getIntent().getStringExtra("title"));
        // A missing extra defaults to 0, so the header shows the unfollowed, orange "关注" style.
        follow = getIntent().getIntExtra("follow", 0);
        isFollow = follow == 1;

        if (follow == 1) {
            circle_status.setText("已关注");
            circle_status.setTextColor(getResources().getColor(R.color.lightgrey));
            circle_status.setBackgroundResource(R.drawable.dt_outborder_lightgrey);
        } else {
            circle_status.setText("关注");
            circle_status.setTextColor(getResources().getColor(R.color.orange));
            circle_status.setBackgroundResource(R.drawable.dt_out_border_orange);
        }
        // A missing gid defaults to 0; this value goes into every request the screen sends.
        gid = getIntent().getIntExtra("gid", 0);
        getCircleInfo();
        // "0" as fromId asks for the first page; the listeners installed next rely on postAdapter
        // staying null until that response arrives.
        getPostListData("0", pagesize);
        setLoadMore();
        setRefresh();
    }

    /**
     * Posts gid to the circle info endpoint and, on success, fills the header announcement and
     * avatar from the "value" object; JSON errors are swallowed.
     */
    private void getCircleInfo() {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.circleInfo,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonResponse = new JSONObject(response);

                            if (jsonResponse.getBoolean("success")) {
                                JSONObject value = jsonResponse.optJSONObject("value");
                                circle_status.setText(isFollow ? "已关注" : "关注");

                                //Set header view.
                                notice.setText(value.optString("groupAnnounce"));
                                // Picasso loads the logo asynchronously into the header avatar,
                                // replacing the image set from the intent.
                                Picasso.with(getApplicationContext()).load(value.optString("logo")).into(circle_avatar);
                            }

                        } catch (JSONException e) {

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("gid", gid + "");

                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    /**
     * Fetches one page of posts after fromId and merges it into the list. Example: with pagesize
     * 20 and 12 posts returned, loadAll becomes true, the footer is added, the 12 posts are shown
     * or appended, and lastId becomes the pid of the twelfth post.
     */
    private void getPostListData(final String fromId, final int pagesize) {
        // Set before queuing so onScroll, which fires repeatedly, won't send a second request for
        // the same page.
        loadingData = true;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.postList,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            // The flag and the spinner are cleared before parsing, so a body that
                            // fails to parse still ends the loading state.
                            loadingData = false;
                            swipeRefreshLayout.setRefreshing(false);
                            JSONObject jsonResponse = new JSONObject(response);
                            if (jsonResponse.optBoolean("success")) {
                                JSONArray value = jsonResponse.optJSONArray("value");
                                // A short page means the end of the list, so the scroll listener
                                // stops asking for more and the "no more" footer is shown.
                                if (value.length() < pagesize) {
                                    loadAll = true;
                                    // On the first page this sum is overwritten by the assignment
                                    // in the adapter-creation branch below.
                                    lastItem += value.length();
                                    setListViewFooter();
                                }
                                // A null adapter means this is the first page or a refresh, so a
                                // new adapter replaces the list contents; otherwise the page is
                                // appended to what is already shown.
                                if (postAdapter == null) {
                                    postAdapter = new PostAdapter(getApplicationContext(), value);
                                    postListView.setAdapter(postAdapter);
                                    lastItem = value.length();
                                } else {
                                    postAdapter.addData(value);
                                    lastItem += value.length();
                                }
                                // An empty page leaves lastId as it was.
                                if (value.length() >= 1)
                                    lastId = value.optJSONObject(value.length() - 1).optString("pid");
                            } else {
                                // The server reports the end of the posts through this message
                                // text, which is treated the same as a short page; any other
                                // failure message is shown as a toast.
                                if (jsonResponse.optString("message").equals("已经没有帖子了")) {
                                    loadAll = true;
                                    setListViewFooter();
                                } else {
                                    Toast.makeText(PostListActivity.this, jsonResponse.optString("message"), Toast.LENGTH_SHORT).show();
                                }
                            }

                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed page ends the loading state too, so scrolling or a refresh can ask again.
                loadingData = false;
                swipeRefreshLayout.setRefreshing(false);
                Log.e("TAG", error.getMessage(), error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", getUid());
                params.put("gid", gid + "");
                // fromId is "0" for the first page and otherwise the pid of the last post
                // received.
                params.put("fromId", fromId);
                params.put("pageSize", pagesize + "");

                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    /**
     * Builds the list header from the intent extras avatarUrl, title and groupAnnounce, and keeps
     * references to its views so that later responses can update them. As a header, it takes list
     * position 0, which onItemClick skips.
     */
    private void setListViewHead() {
        LinearLayout headView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.dt_circle_listhead, null);
        circle_avatar = (ImageView) headView.findViewById(R.id.circle_avatar);
        Picasso.with(getApplicationContext()).load(getIntent().getStringExtra("avatarUrl")).into(circle_avatar);
        circle_title = (TextView) headView.findViewById(R.id.circle_title);
        circle_title.setText(getIntent().getStringExtra("title"));
        circle_status = (TextView) headView.findViewById(R.id.circle_status);
        circle_status.setOnClickListener(this);
        notice = (TextView) headView.findViewById(R.id.notice);
        notice.setText(getIntent().getStringExtra("groupAnnounce"));
        hideNotice = (TextView) headView.findViewById(R.id.hideNotice);
        circle_notice = (RelativeLayout) headView.findViewById(R.id.circle_notice);
        // The hide button's glyph comes from an icon font loaded from assets.
        Typeface iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");
        hideNotice.setTypeface(iconfont);
        hideNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the announcement block for as long as this header exists; it is not
                // restored on refresh.
                circle_notice.setVisibility(View.GONE);
            }
        });
        postListView.addHeaderView(headView);
    }

    /**
     * Inflates a fresh footer on each call and adds it; footerView keeps only the most recently
     * added one.
     */
    private void setListViewFooter() {
        footerView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.dt_view_nomore, null);
        postListView.addFooterView(footerView);
    }

    /**
     * Removes the footer that footerView currently refers to.
     */
    private void removeFooterView() {
        postListView.removeFooterView(footerView);
    }

    /**
     * 滚动加载更多。
     */
    private void setLoadMore() {
        // Loads the next page as the user nears the end of the list.
        postListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Index of the last visible row, counting the header. Example: firstVisibleItem 10
                // and visibleItemCount 8 give 17; with 20 posts in the adapter, 17 + 3 >= 20, so
                // the next page is requested.
                scrollLast = firstVisibleItem + visibleItemCount - 1;
                // postAdapter.getCount counts posts only, without header or footer; the loadAll
                // and loadingData checks stop requests at the end of the list or while one is in
                // flight.
                if (postAdapter != null && scrollLast + 3 >= postAdapter.getCount() && !loadAll && !loadingData) {
                    getPostListData(lastId, pagesize);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the follow label is handled; other views reaching this listener do nothing.
        switch (v.getId()) {
            case R.id.circle_status:
                // A uid of "0" is treated as not logged in, so the user is sent to log in instead
                // of being shown a dialog.
                if (App.getUid().equals("0")) {
                    Toast.makeText(PostListActivity.this, getString(R.string.loginTip), Toast.LENGTH_SHORT).show();
                    Utils.login(PostListActivity.this, mRequestQueue);
                } else {
                    // Both branches confirm through a dialog first; only the positive button sends
                    // a request.
                    if (isFollow) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PostListActivity.this);
                        builder.setMessage("取消关注吗?");
                        builder.setTitle("提示");

                        builder.setPositiveButton("确认",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        unfollow();
                                    }
                                });

                        builder.setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        builder.create().show();

                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PostListActivity.this);
                        builder.setMessage("关注该圈子吗?");
                        builder.setTitle("提示");

                        builder.setPositiveButton("确认",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        follow();
                                    }
                                });

                        builder.setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        builder.create().show();
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Posts ifFollow "0" for this gid; on success it restores the orange "关注" style and clears
     * isFollow, while failures leave both unchanged. The queue is fetched again from
     * SingleRequestQueue before use.
     */
    private void unfollow() {
        mRequestQueue = SingleRequestQueue.getRequestQueue(getApplicationContext());

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.followGroup, new Response.Listener<String>() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    boolean success = jsonResponse.getBoolean("success");

                    if (success) {
                        circle_status.setText("关注");
                        circle_status.setTextColor(getResources().getColor(R.color.orange));
                        // setBackground needs API 16, which is why the listener carries the
                        // JELLY_BEAN TargetApi annotation.
                        circle_status.setBackground(getResources().getDrawable(R.drawable.dt_out_border_orange));
                        isFollow = false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", getUid());
                params.put("ifFollow", "0");
                params.put("gid", gid + "");
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    /**
     * Mirrors unfollow with ifFollow "1"; on success it shows the grey "已关注" style and sets
     * isFollow.
     */
    private void follow() {
        mRequestQueue = SingleRequestQueue.getRequestQueue(getApplicationContext());

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.followGroup, new Response.Listener<String>() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    boolean success = jsonResponse.getBoolean("success");

                    if (success) {
                        circle_status.setText("已关注");
                        circle_status.setTextColor(getResources().getColor(R.color.lightgrey));
                        circle_status.setBackground(getResources().getDrawable(R.drawable.dt_outborder_lightgrey));
                        isFollow = true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", getUid());
                params.put("ifFollow", "1");
                params.put("gid", gid + "");
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_post, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Opening the composer needs a logged-in user; it receives gid and returns to onActivityResult
     * under NEW_CIRCLE. Every item is reported as handled by returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_post:
                if (App.getUid().equals("0")) {
                    Utils.login(PostListActivity.this, mRequestQueue);
                    Toast.makeText(PostListActivity.this, "请先登录!", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(PostListActivity.this, NewCircleActivity.class);
                    intent.putExtra("gid", gid);
                    startActivityForResult(intent, NEW_CIRCLE);
                }

                break;
        }
        return true;
    }

    /**
     * Clearing postAdapter makes the next response build a new adapter that replaces the list;
     * loadAll is reset and the footer removed so scroll loading can resume. Volley delivers
     * responses on the main thread, so the resets made after queuing still finish before the
     * response is handled.
     */
    private void setRefresh() {

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                postAdapter = null;
                getPostListData("0", pagesize);
                loadAll = false;
                removeFooterView();
            }
        });
    }

    /**
     * Same reset as pull-to-refresh, but the spinner is turned on here because no swipe gesture
     * started it.
     */
    private void refresh() {
        swipeRefreshLayout.setRefreshing(true);
        postAdapter = null;
        getPostListData("0", pagesize);
        loadAll = false;
        removeFooterView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Position 0 is the header; clicks on it and on the "no more" footer, once it is added,
        // are ignored.
        if (position > 0 && position < parent.getAdapter().getCount() - postListView.getFooterViewsCount()) {

            // parent's adapter wraps the header and footer, so getItem maps the list position to
            // the matching post object.
            JSONObject data = (JSONObject) parent.getAdapter().getItem(position);
            Intent intent = new Intent(PostListActivity.this, PostDetailWebActivity.class);
            intent.putExtra("pid", data.optInt("pid") + "");
            startActivityForResult(intent, POST_DETAIL);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful post, the list reloads and the new post opens directly, using the pid
        // the composer returns in its result intent.
        if (requestCode == NEW_CIRCLE) {
            if (resultCode == RESULT_OK) {
                refresh();
                Intent intent = new Intent(PostListActivity.this, PostDetailWebActivity.class);
                intent.putExtra("pid", data.getStringExtra("pid"));
                startActivity(intent);
            }
        } else if (requestCode == POST_DETAIL) {
            if (resultCode == RESULT_OK) {
                refresh();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics page tracking is keyed by the circle title from the launching intent; onResume
        // and onPause bracket the session.
        MobclickAgent.onPageStart("帖子列表 - " + getIntent().getStringExtra("title"));
        MobclickAgent.onResume(PostListActivity.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("帖子列表 - " + getIntent().getStringExtra("title"));
        MobclickAgent.onPause(PostListActivity.this);
    }
}
