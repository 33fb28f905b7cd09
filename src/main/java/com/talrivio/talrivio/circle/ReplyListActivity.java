/*
 * Shows the replies to one post, whose id comes from the "pid" extra, page by page, and lets the
 * user post a reply. getComment requests the page that follows a given reply id. The first answer
 * creates the ReplyAdapter and later answers append to it, while lastId and loadAll track where
 * the next page starts and whether more remain. A scroll listener asks for the next page near the
 * end of the list, guarded by loadingData. A layout listener shows the submit button only while
 * the soft keyboard is open. Submitting posts the text, addressed to a user if one was chosen by
 * tapping a reply, and on success fetches newer replies and raises the shown count.
 */
package com.talrivio.talrivio.circle;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.circle.Adapter.ReplyAdapter;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.Utils;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.common.base.BaseFragmentActivity;
import com.talrivio.talrivio.common.enter.SimpleTextWatcher;
import com.talrivio.talrivio.config.Urls;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回帖列表
 */
public class ReplyListActivity extends BaseFragmentActivity {

    private final static String TAG = "ReplyListActivity";

    //回帖列表
    private ListView replyList;

    //能否加载全部完成
    private Boolean loadAll = false;

    //正在获取数据
    private Boolean loadingData = false;

    //请求队列
    private RequestQueue mRequestQueue;

    //回帖列表适配器
    private ReplyAdapter replyAdapter;

    //帖子id
    private String pid;

    //根布局
    private RelativeLayout activityRoot;

    //提交按钮
    private TextView submit;

    //被回复用户的id，-1表示不回复特定用户
    private int targetId = -1;

    //标题
    private TextView title;

    //回帖数量提示
    private TextView replynum;

    //回帖开始的位置
    private String lastId = "0";

    //已加载的回帖数量
    private int lastComment;

    /**
     * The reply input box. Its hint names the user being replied to, and its text decides whether
     * the count line is shown.
     */
    private EditText quickReply;

    /**
     * Starts at the "commentNum" extra, or 0 if absent, and goes up by one per successful submit.
     * It feeds only the count text.
     */
    private int commentNum;

    /**
     * Index of the last visible row, recomputed on every scroll callback.
     */
    private int scrollLast;

    /**
     * Page size for every reply request; a page shorter than this marks the end.
     */
    private static final int pagesize = 20;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dt_activity_replylist);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.iconfont_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(); // back button pressed
            }
        });
        // initView must run first because it reads pid and finds the views that getComment's
        // callbacks and the listeners set up below rely on.
        initView();
        // The queue must be set before getComment, which adds its request to it at once.
        mRequestQueue = SingleRequestQueue.getRequestQueue(getApplicationContext());
        this.getComment("0", pagesize);
        // The scroll listener does nothing until the first page has created the adapter.
        this.setLoadMore();
        this.listenKeyBoard();
        this.setSubmit();
    }

    /**
     * 初始化视图
     */
    private void initView() {

        title = ((TextView) findViewById(R.id.title));
        title.setText("评论");

        submit = ((TextView) findViewById(R.id.submit));

        replynum = ((TextView) findViewById(R.id.replynum));

        activityRoot = ((RelativeLayout) findViewById(R.id.activityRoot));

        replyList = ((ListView) findViewById(R.id.replyList));

        commentNum = getIntent().getIntExtra("commentNum", 0);

        replynum.setText("已有" + commentNum + "条回帖");

        pid = getIntent().getStringExtra("pid");

        quickReply = ((EditText) findViewById(R.id.quickReply));

        quickReply.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The count line is hidden while the box holds any text and comes back once the
                // box is empty.
                if (s.length() > 0) {
                    replynum.setVisibility(View.GONE);
                } else {
                    replynum.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * 获取回帖
     *
     * @param fromId   从哪个Id开始获取
     * @param pagesize 获取的数量
     */
    private void getComment(final String fromId, final int pagesize) {
        // Set before the request is queued so the scroll listener does not start a second page
        // load while this one is in flight; the answer or the error clears it.
        this.loadingData = true;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.replyList,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            loadingData = false;
                            JSONObject jsonResponse = new JSONObject(response);
                            if (jsonResponse.optBoolean("success")) {

                                JSONArray value = jsonResponse.optJSONArray("value");
                                // Example with pagesize 20: a page of 12 sets loadAll, so
                                // scrolling requests no more pages, while a full page of 20 leaves
                                // loadAll false.
                                if (value.length() < pagesize) {
                                    loadAll = true;
                                }
                                // The first successful page creates the adapter and hooks up the
                                // reply-tap callback. Every later page is appended through
                                // addData.
                                if (replyAdapter == null) {
                                    replyAdapter = new ReplyAdapter(getApplicationContext(), value);
                                    replyList.setAdapter(replyAdapter);
                                    replyAdapter.setOnCommentClickLisnter(new ReplyAdapter.OnCommentClickLisnter() {
                                        @Override
                                        public void onCommentClick(int uid, String name, String rid) {
                                            quickReply.setHint("回复：" + name);
                                            Utils.setListViewHeightBasedOnChildren(replyList);
                                            Utils.popSoftkeyboard(getApplicationContext(), quickReply, true);
                                            // The chosen uid is sent as replyUid on the next
                                            // submit, until that reply is posted.
                                            targetId = uid;
                                        }
                                    });
                                    // lastComment counts the loaded replies, e.g. 20 after a first
                                    // full page and 32 after a following page of 12.
                                    lastComment = value.length();
                                } else {
                                    replyAdapter.addData(value);
                                    lastComment = lastComment + value.length();
                                }
                                if (value.length() >= 1) {
                                    // The rid of the last reply in this page becomes the fromId of
                                    // the next request. An empty page leaves lastId unchanged.
                                    lastId = value.optJSONObject(value.length() - 1).optString("rid");
                                }
                            }
                            // This runs even when success is false, re-measuring the list height
                            // after any answer that parses.
                            Utils.setListViewHeightBasedOnChildren(replyList);
                        } catch (JSONException e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingData = false;
                Log.e("TAG", error.getMessage(), error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "2");
                params.put("infoId", pid);
                // The first page is requested with fromId "0".
                params.put("fromId", fromId + "");
                params.put("pageSize", pagesize + "");
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    private void setLoadMore() {
        replyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Example: a first visible index of 10 with 8 rows visible gives scrollLast 17.
                // With 20 rows loaded, 17 + 5 >= 20, so the next page is requested unless every
                // page is loaded or one is already loading.
                scrollLast = firstVisibleItem + visibleItemCount - 1;
                if (replyAdapter != null) {
                    if (scrollLast + 5 >= replyAdapter.getCount()) {
                        if (!loadAll && !loadingData) {
                            getComment(lastId, pagesize);
                        }
                    }
                }
            }
        });
    }


    /**
     * 设置监听软键盘的开启
     */
    private void listenKeyBoard() {
        activityRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The difference between the full root view height and the activity layout height
                // grows when the keyboard opens.
                int heightDiff = activityRoot.getRootView().getHeight() - activityRoot.getHeight();
                //大于100像素，说明键盘弹出了
                if (heightDiff > 100) {
                    Log.e("KeyBoard", "显示软键盘");
                    submit.setVisibility(View.VISIBLE);
                } else {
                    Log.e("KeyBoard", "关闭软键盘");
                    submit.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 设置提交的点击事件
     */
    private void setSubmit() {
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A uid of "0" means no user is logged in. The user gets a tip, Utils.login is
                // started, and nothing is sent.
                if (App.getUid().equals("0")) {
                    Toast.makeText(ReplyListActivity.this, getString(R.string.loginTip), Toast.LENGTH_SHORT).show();
                    Utils.login(ReplyListActivity.this, mRequestQueue);
                } else {
                    // An empty box only shows a prompt, but text made only of spaces is still
                    // sent.
                    if (quickReply.getText().toString().equals("")) {
                        Toast.makeText(getApplicationContext(), "说点什么吧", Toast.LENGTH_SHORT).show();
                    } else {
                        // The text is kept in a final local before the box is cleared, so
                        // getParams and the error path both use what was typed at tap time.
                        final String comment = quickReply.getText().toString();
                        quickReply.getText().clear();
                        Toast.makeText(getApplicationContext(), "评论发送中...", Toast.LENGTH_SHORT).show();
                        //隐藏软键盘
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(submit.getWindowToken(), 0);

                        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.saveReply,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        Log.e("reply", response);
                                        try {
                                            JSONObject jsonResponse = new JSONObject(response);
                                            Boolean success = jsonResponse.getBoolean("success");
                                            if (success) {
                                                Toast.makeText(getApplicationContext(), "评论成功", Toast.LENGTH_SHORT).show();
                                                // After a success the reply target is cleared and
                                                // the hint reset, so the next submit is a top-level
                                                // comment.
                                                targetId = -1;
                                                quickReply.setHint("说点什么吧");
                                                // getComment is called directly with lastId, which
                                                // bypasses the loadAll and loadingData checks, so
                                                // replies after the last loaded one are requested
                                                // even when loadAll is already true.
                                                getComment(lastId, pagesize);
                                                // The shown count comes from this local counter, not
                                                // from the server.
                                                commentNum += 1;
                                                replynum.setText("已有" + commentNum + "条回帖");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // The comment goes back into the box, ahead of anything typed
                                // since, so it can be sent again.
                                quickReply.getText().insert(0, comment);
                                Toast.makeText(getApplicationContext(), "评论发送失败", Toast.LENGTH_SHORT).show();
                                Log.e("TAG", error.getMessage(), error);
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<String, String>();
                                // This uid is the value from App.getUid(), the same one checked
                                // for login above.
                                params.put("uid", App.getUid());
                                params.put("type", "2");
                                params.put("infoId", pid);
                                params.put("content", comment);
                                // -1 means a top-level comment, so replyUid is left out of the
                                // request.
                                if (targetId != -1) {
                                    params.put("replyUid", targetId + "");
                                }
                                return params;
                            }
                        };
                        mRequestQueue.add(stringRequest);
                    }
                }
            }
        });
    }
}
