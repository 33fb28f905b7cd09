/*
 * Runs the app's main screen: a toolbar over a ViewPager of five fragments, a bottom tab bar that
 * switches them, and the login flow. onCreate calls initView to bind views and then initData to
 * build the fragments, the adapter and the listeners. The page listener first restores every tab
 * to its default look with resetTextView and then styles the selected tab and the toolbar buttons.
 * Logging in goes from login() to the OpenAccount UI and then to loginToUs, which posts the
 * session token to the server, stores the result in preferences and the App user fields, and shows
 * the avatar. The back key must be pressed twice within three seconds to close the screen.
 */
package com.talrivio.talrivio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.openaccount.callback.LoginCallback;
import com.alibaba.sdk.android.openaccount.model.OpenAccountSession;
import com.alibaba.sdk.android.openaccount.ui.OpenAccountUIService;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.talrivio.talrivio.circle.CircleFragment;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.Utils;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.common.base.BaseFragmentActivity;
import com.talrivio.talrivio.common.widget.CircleTransform;
import com.talrivio.talrivio.config.Urls;
import com.talrivio.talrivio.discovery.DiscoveryFragment;
import com.talrivio.talrivio.headline.HeadlinesFragment;
import com.talrivio.talrivio.me.CompleteInfoActivity;
import com.talrivio.talrivio.me.UserMainPagerActivity;
import com.talrivio.talrivio.message.MessageFragment;
import com.talrivio.talrivio.play.NewPlayActivity;
import com.talrivio.talrivio.play.PlayFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {

	private static final String TAG = "MainActivity";
	/**
	 * Shared Volley queue taken from SingleRequestQueue in initData; loginToUs adds to it, so
	 * initData must run first.
	 */
	private RequestQueue mRequestQueue;

	private LinearLayout tab_headline;
	private LinearLayout tab_circle;
	private LinearLayout tab_play;
	private LinearLayout tab_discovery;
	private LinearLayout tab_message;

	private TextView tab_icon_headline;
	private TextView tab_icon_circle;
	private TextView tab_icon_play;
	private TextView tab_icon_discovery;
	private TextView tab_icon_message;
	private TextView tab_headlineText;
	private TextView tab_circleText;
	private TextView tab_playText;
	private TextView tab_discoveryText;
	private TextView tab_messageText;

	private TextView title;
	private TextView login;
	private TextView icon_left;
	private TextView icon_right;
	private ImageView avatar;
	private ViewPager viewpager;

	private FragmentPagerAdapter mAdapter;

	/**
	 * The list order fixes the page indices that onClick, onPageSelected and onResume hard-code: 0
	 * headlines, 1 circle, 2 play, 3 message, 4 discovery.
	 */
	private List<Fragment> mDatas;
	private HeadlinesFragment headlinesFragment;
	private CircleFragment circleFragment;
	private PlayFragment playFragment;
	private DiscoveryFragment discoveryFragment;
	private MessageFragment messageFragment;
	private SharedPreferences sharedPreferences;
	/**
	 * Reused for every activity this screen starts, so it only holds the most recent launch.
	 */
	private Intent intent;
	private Uri avatarUri;

	/**
	 * Request code for UserMainPagerActivity; onActivityResult reads the returned avatar only for
	 * this code.
	 */
	private static final int CHANGE_AVATAR = 1001;
	/**
	 * Request code passed when CompleteInfoActivity is started after a login with no nickname.
	 */
	private static final int COMPLETEINFO = 1002;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.dt_main);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		UmengUpdateAgent.update(this);
		viewpager = (ViewPager) findViewById(R.id.main_viewpager);
		// A limit of 5 covers the other four pages, so all five fragments stay attached while the
		// user switches pages.
		viewpager.setOffscreenPageLimit(5);
		// initView must come before initData, because initData styles and wires the views that
		// initView finds.
		initView();
		initData();
		// 检查网络连接状态
		if (!Utils.isNetWork(MainActivity.this)) {

			Utils.NetWorkError(MainActivity.this);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Page tracking starts here and is ended in onPause, so each visible period is reported
		// once.
		MobclickAgent.onPageStart("主页");
		MobclickAgent.onResume(this);

		// The uid strings "0" and "null" both count as logged out; the avatar is refreshed on each
		// resume so a login or a new avatar from another screen shows up on return.
		if (!getUid().equals("0") && !getUid().equals("null")) {

			avatar.setVisibility(View.VISIBLE);
			login.setVisibility(View.GONE);
			// An empty avatar URL falls back to the login label, even for a logged-in user.
			if (App.getAvatar().equals("")) {

				avatar.setVisibility(View.GONE);
				login.setVisibility(View.VISIBLE);

			} else {

				// The avatar is cropped to a circle, with the default image shown while it loads
				// and if the load fails.
				Picasso.with(MainActivity.this.getApplicationContext())
						.load(App.getAvatar())
						.placeholder(R.drawable.kdefaultimage25)
						.error(R.drawable.kdefaultimage25)
						.transform(new CircleTransform()).into(avatar);
			}

		} else {

			avatar.setVisibility(View.GONE);
			login.setVisibility(View.VISIBLE);
			// The message page (index 3) requires a login, so a logged-out user who resumes on it
			// is sent back to the headlines page.
			if (viewpager.getCurrentItem() == 3) {

				viewpager.setCurrentItem(0, true);
			}
		}
	}

	@Override
	protected void onPause() {

		super.onPause();
		MobclickAgent.onPageEnd("主页");
		MobclickAgent.onPause(this);
	}

	/**
	 * Only the avatar and the right toolbar icon get click listeners here; initData attaches the
	 * listeners for the tabs and the login label.
	 */
	private void initView() {

		tab_headline = (LinearLayout) findViewById(R.id.tab_ll_headline);
		tab_circle = (LinearLayout) findViewById(R.id.tab_ll_circle);
		tab_play = (LinearLayout) findViewById(R.id.tab_ll_play);
		tab_discovery = (LinearLayout) findViewById(R.id.tab_ll_discovery);
		tab_message = (LinearLayout) findViewById(R.id.tab_ll_message);

		title = (TextView) findViewById(R.id.title);
		login = (TextView) findViewById(R.id.actionbar_tv1);

		tab_icon_headline = (TextView) findViewById(R.id.icon_headline);
		tab_icon_circle = (TextView) findViewById(R.id.icon_circle);
		tab_icon_discovery = (TextView) findViewById(R.id.icon_discovery);
		tab_icon_message = (TextView) findViewById(R.id.icon_message);
		tab_icon_play = (TextView) findViewById(R.id.icon_play);

		tab_headlineText = (TextView) findViewById(R.id.headlineText);
		tab_circleText = (TextView) findViewById(R.id.circleText);
		tab_playText = (TextView) findViewById(R.id.playText);
		tab_messageText = (TextView) findViewById(R.id.messageText);
		tab_discoveryText = (TextView) findViewById(R.id.discoveryText);

		avatar = (ImageView) findViewById(R.id.actionbar_img);
		avatar.setOnClickListener(this);
		icon_left = (TextView) findViewById(R.id.icon_left);
		icon_right = (TextView) findViewById(R.id.icon_right);
		icon_right.setOnClickListener(this);
	}

	private void initData() {

		// The tab and toolbar icons are glyphs in this font; a tab switches between its normal and
		// pressed look by changing which string resource it shows.
		Typeface iconfont = Typeface.createFromAsset(getAssets(),
				"iconfont/iconfont.ttf");
		mRequestQueue = SingleRequestQueue
				.getRequestQueue(getApplicationContext());
		// Preferences named "configuration"; loginToUs writes the uid and a nickname flag into
		// them.
		sharedPreferences = this.getSharedPreferences("configuration",
				MODE_PRIVATE);
		// 已登录时显示头像
		if (!getUid().equals("0") && !getUid().equals("null")) {

			avatar.setVisibility(View.VISIBLE);
			login.setVisibility(View.GONE);
			if (App.getAvatar().equals("")) {

				avatar.setVisibility(View.GONE);
				login.setVisibility(View.VISIBLE);

			} else {
				Picasso.with(MainActivity.this.getApplicationContext())
						.load(App.getAvatar())
						.placeholder(R.drawable.kdefaultimage25)
						.error(R.drawable.kdefaultimage25)
						.transform(new CircleTransform()).into(avatar);
			}
		}

		tab_icon_headline.setTypeface(iconfont);
		tab_icon_circle.setTypeface(iconfont);
		tab_icon_play.setTypeface(iconfont);
		tab_icon_message.setTypeface(iconfont);
		tab_icon_discovery.setTypeface(iconfont);

		tab_headline.setOnClickListener(this);
		tab_circle.setOnClickListener(this);
		tab_play.setOnClickListener(this);
		tab_discovery.setOnClickListener(this);
		tab_message.setOnClickListener(this);

		// 默认选中头条
		tab_icon_headline.setText(R.string.icon_headline_pressed);
		tab_icon_headline.setTextColor(getResources().getColor(R.color.orange));
		tab_headlineText.setTextColor(getResources().getColor(R.color.orange));
		title.setText("头条");
		login.setText("登录");
		login.setTextColor(getResources().getColor(R.color.orange));
		login.setOnClickListener(this);
		icon_left.setTypeface(iconfont);
		icon_right.setTypeface(iconfont);
		icon_left.setVisibility(View.VISIBLE);
		icon_right.setVisibility(View.VISIBLE);
		icon_left.setText(R.string.icon_dingwei);
		// Starts at size 10, but resetTextView sets 12, so the location label is slightly larger
		// after the first page change.
		icon_right.setText("余杭");
		icon_right.setTextSize(10);

		mDatas = new ArrayList<Fragment>();

		headlinesFragment = new HeadlinesFragment();
		circleFragment = new CircleFragment();
		playFragment = new PlayFragment();
		discoveryFragment = new DiscoveryFragment();
		messageFragment = new MessageFragment();

		// Message is added before discovery, so the message tab is index 3 and the discovery tab
		// is index 4.
		mDatas.add(headlinesFragment);
		mDatas.add(circleFragment);
		mDatas.add(playFragment);
		mDatas.add(messageFragment);
		mDatas.add(discoveryFragment);

		// The adapter hands out the instances built above rather than new ones, so fields such as
		// circleFragment point to the fragments the pager shows.
		mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {

				return mDatas.get(position);
			}

			@Override
			public int getCount() {

				return mDatas.size();
			}
		};

		viewpager.setAdapter(mAdapter);
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

				// Resetting first leaves only the selected tab orange and restores the location
				// icons; case 0 relies on this and keeps those defaults.
				resetTextView();
				switch (position) {
				case 0:

					title.setText("头条");
					tab_icon_headline.setText(R.string.icon_headline_pressed);
					tab_icon_headline.setTextColor(getResources().getColor(
							R.color.orange));
					tab_headlineText.setTextColor(getResources().getColor(
							R.color.orange));

					// Leaving the circle page closes its grid if it is open; every case except 1
					// does this.
					if (circleFragment != null) {

						if (circleFragment.isGridShow) {

							circleFragment.hideGrid();
						}
					}

					break;

				case 1:

					title.setText("圈子");
					tab_icon_circle.setText(R.string.icon_circle_pressed);
					tab_icon_circle.setTextColor(getResources().getColor(
							R.color.orange));
					tab_circleText.setTextColor(getResources().getColor(
							R.color.orange));
					icon_left.setVisibility(View.GONE);
					// On the circle and play pages the right icon becomes a new-post glyph, and
					// onClick decides what it does by reading the title text.
					icon_right.setText(R.string.icon_newpost);
					icon_right.setTextSize(21);
					icon_right.setTextColor(getResources().getColor(
							R.color.orange));
					break;

				case 2:

					title.setText("玩乐");
					tab_icon_play.setText(R.string.icon_play_pressed);
					tab_icon_play.setTextColor(getResources().getColor(
							R.color.orange));
					tab_playText.setTextColor(getResources().getColor(
							R.color.orange));
					icon_left.setVisibility(View.GONE);
					icon_right.setText(R.string.icon_newpost);
					icon_right.setTextSize(21);
					icon_right.setTextColor(getResources().getColor(
							R.color.orange));

					if (circleFragment != null) {
						if (circleFragment.isGridShow) {

							circleFragment.hideGrid();
						}
					}

					break;

				case 3:

					title.setText("消息");
					tab_icon_message.setText(R.string.icon_message_pressed);
					tab_icon_message.setTextColor(getResources().getColor(
							R.color.orange));
					tab_messageText.setTextColor(getResources().getColor(
							R.color.orange));
					icon_left.setVisibility(View.GONE);
					// The message and discovery pages have no toolbar actions, so both icons are
					// hidden.
					icon_right.setVisibility(View.GONE);

					if (circleFragment != null) {
						if (circleFragment.isGridShow) {

							circleFragment.hideGrid();
						}
					}

					break;

				case 4:

					title.setText("发现");
					tab_icon_discovery.setText(R.string.icon_discovery_pressed);
					tab_icon_discovery.setTextColor(getResources().getColor(
							R.color.orange));
					tab_discoveryText.setTextColor(getResources().getColor(
							R.color.orange));
					icon_left.setVisibility(View.GONE);
					icon_right.setVisibility(View.GONE);

					if (circleFragment != null) {
						if (circleFragment.isGridShow) {

							circleFragment.hideGrid();
						}
					}

					break;

				default:
					break;
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

		});
	}

	/**
	 * Puts every tab back to its unpressed glyph and grey color, and the toolbar icons back to the
	 * location icon and label, before onPageSelected marks the new page.
	 */
	private void resetTextView() {

		tab_icon_headline.setText(R.string.icon_headline);
		tab_icon_circle.setText(R.string.icon_circle);
		tab_icon_play.setText(R.string.icon_play);
		tab_icon_message.setText(R.string.icon_message);
		tab_icon_discovery.setText(R.string.icon_discovery);

		tab_icon_headline.setTextColor(getResources()
				.getColor(R.color.deepgrey));
		tab_icon_circle.setTextColor(getResources().getColor(R.color.deepgrey));
		tab_icon_play.setTextColor(getResources().getColor(R.color.deepgrey));
		tab_icon_message
				.setTextColor(getResources().getColor(R.color.deepgrey));
		tab_icon_discovery.setTextColor(getResources()
				.getColor(R.color.deepgrey));
		tab_headlineText.setTextColor(getResources().getColor(R.color.deepgrey));
		tab_circleText.setTextColor(getResources().getColor(R.color.deepgrey));
		tab_playText.setTextColor(getResources().getColor(R.color.deepgrey));
		tab_messageText.setTextColor(getResources().getColor(R.color.deepgrey));
		tab_discoveryText.setTextColor(getResources()
				.getColor(R.color.deepgrey));

		icon_left.setVisibility(View.VISIBLE);
		icon_right.setVisibility(View.VISIBLE);
		icon_left.setText(R.string.icon_dingwei);
		icon_right.setText("余杭");
		icon_right.setTextSize(12);
		icon_right.setTextColor(getResources().getColor(R.color.deepgrey));
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.tab_ll_headline:
			viewpager.setCurrentItem(0, true);
			break;

		case R.id.tab_ll_circle:
			viewpager.setCurrentItem(1, true);
			break;

		case R.id.tab_ll_play:
			viewpager.setCurrentItem(2, true);
			break;

		case R.id.tab_ll_message:

			// Only uid "0" is treated as logged out here; in that case the user gets a login tip
			// and the login UI instead of the page switch.
			if (App.getUid().equals("0")) {

				Toast.makeText(MainActivity.this, getString(R.string.loginTip),
						Toast.LENGTH_SHORT).show();
				login();

			} else {
				viewpager.setCurrentItem(3, true);
			}
			break;

		case R.id.tab_ll_discovery:
			viewpager.setCurrentItem(4, true);
			break;

		case R.id.actionbar_tv1:
			login();
			break;

		// Opens the user page for a result; a changed avatar comes back through onActivityResult.
		case R.id.actionbar_img:
			intent = new Intent(MainActivity.this, UserMainPagerActivity.class);
			startActivityForResult(intent, CHANGE_AVATAR);
			break;

		case R.id.icon_right:

			// The action is chosen by the title text that onPageSelected sets, so changing those
			// title strings breaks this dispatch; on other pages the tap does nothing. Example: on
			// page 1 the title is "圈子", so a logged-in tap opens the grid if it is hidden and
			// closes it if it is shown.
			if (title.getText().equals("圈子")) {

				if (App.getUid().equals("0")) {

					Toast.makeText(MainActivity.this,
							getString(R.string.loginTip), Toast.LENGTH_SHORT)
							.show();
					login();

				} else {

					if (circleFragment != null) {

						if (circleFragment.isGridShow) {

							circleFragment.hideGrid();

						} else {

							circleFragment.showGrid();
						}
					}
				}
			} else if (title.getText().equals("玩乐")) {

				if (App.getUid().equals("0")) {

					Toast.makeText(MainActivity.this,
							getString(R.string.loginTip), Toast.LENGTH_SHORT)
							.show();
					login();

				} else {

					intent = new Intent(MainActivity.this,
							NewPlayActivity.class);
					startActivity(intent);
				}
			}

			break;
		}
	}

	// 登录功能
	public void login() {

		// The OpenAccount service shows its login UI; the empty onFailure means a failed or
		// cancelled login leaves the screen unchanged.
		OpenAccountUIService openAccountService = AlibabaSDK
				.getService(OpenAccountUIService.class);
		openAccountService.showLogin(MainActivity.this, new LoginCallback() {

			@Override
			public void onFailure(int code, String msg) {

			}

			@Override
			public void onSuccess(OpenAccountSession session) {

				// A successful SDK login is only half the flow; the app's own server must also
				// accept the session token before the user counts as logged in.
				loginToUs(session);
			}
		});
	}

	// 向我们服务器post数据token
	private void loginToUs(final OpenAccountSession session) {

		// The in-progress label stays until the response or error handler puts back "登录".
		login.setText("登录中...");

		// Posts the params from getParams to Urls.Register; the reply is JSON with a boolean
		// "success", a "value" object of user fields on success and a "message" on failure.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				Urls.Register, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						Log.e(TAG, response);

						JSONObject myJsonObject;
						try {

							myJsonObject = new JSONObject(response);

							// optBoolean gives false when "success" is missing, so such a reply
							// takes the failure branch and shows "message".
							if (myJsonObject.optBoolean("success")) {

								// 初始化个人信息
								JSONObject value = myJsonObject
										.getJSONObject("value");

								String uid = value.optString("uid");

								SharedPreferences.Editor editor = sharedPreferences
										.edit();
								editor.putString("uid", uid);

								// The stored "nick" is a flag, not the name: "0" when the nickname
								// is empty or the text "null", otherwise "1".
								if (value.optString("nick").equals("")
										|| value.optString("nick") == null
										|| value.optString("nick").equals(
												"null")) {

									editor.putString("nick", "0");

								} else {

									editor.putString("nick", "1");
								}

								// apply saves the preferences in the background without blocking
								// the response handler.
								editor.apply();

								// 昵称为空时跳转完善资料
								if (value.optString("nick").equals("")
										|| value.optString("nick") == null
										|| value.optString("nick").equals(
												"null")) {

									// A user without a nickname is sent to complete their profile,
									// with type "2" in the intent.
									intent = new Intent(MainActivity.this,
											CompleteInfoActivity.class);
									intent.putExtra("type", "2");
									startActivityForResult(intent, COMPLETEINFO);
								}

								// The App fields hold the session's user profile; onResume and
								// onClick read the uid and avatar from them.
								App.setUid(value.optString("uid"));
								App.setUsername(value.optString("username"));
								App.setAvatar(value.optString("avatar"));
								App.setNick(value.optString("nick"));
								App.setGender(value.optString("gender"));
								App.setAge(value.optString("age"));
								App.setMotto(value.optString("motto"));
								App.setPhone(value.optString("phone"));
								App.setRegisterTime(value
										.optString("registerTime"));

								avatar.setVisibility(View.VISIBLE);
								login.setText("登录");
								login.setVisibility(View.GONE);
								// Unlike onResume, this loads the avatar URL straight from the
								// reply and does not check for an empty string.
								Picasso.with(MainActivity.this
										.getApplicationContext())
										.load(value.optString("avatar"))
										.placeholder(R.drawable.kdefaultimage25)
										.error(R.drawable.kdefaultimage25)
										.transform(new CircleTransform())
										.into(avatar);

								// Reloads the circle page's data now that a user is logged in.
								circleFragment.getCircleInfo();

							} else {

								login.setText("登录");
								Toast.makeText(MainActivity.this,
										myJsonObject.optString("message"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {

							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {

						Log.e("TAG", volleyError.getMessage(), volleyError);
						login.setText("登录");

						Toast.makeText(MainActivity.this, "网络异常!",
								Toast.LENGTH_SHORT).show();
					}
				}) {

			@Override
			protected Map<String, String> getParams() {

				Map<String, String> params = new HashMap<String, String>();
				// The server gets the OpenAccount authorization code as "token"; "wxToken" is
				// added only when the session carries otherInfo, taken from its "access_token"
				// entry.
				params.put("token", session.getAuthorizationCode());

				if (session.getOtherInfo() != null) {

					params.put("wxToken", session.getOtherInfo()
							.get("access_token").toString()); // 从session的otherInfo中取access_token
				}

				return params;
			}
		};

		// Volley sends the request off the main thread and calls the listeners above on the main
		// thread.
		mRequestQueue.add(stringRequest);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a RESULT_OK reply to CHANGE_AVATAR that carries an "avatar" Uri updates the image,
		// and that image is loaded without the circle crop.
		if (resultCode == RESULT_OK) {

			if (requestCode == CHANGE_AVATAR) {

				if (data != null) {
					avatarUri = data.getParcelableExtra("avatar");
					if (avatarUri != null) {

						Picasso.with(MainActivity.this.getApplicationContext())
								.load(avatarUri).into(avatar);
					}
				}
			}
		}
	}

	/**
	 * Counts back presses; the timer task resets it to 0 three seconds after the first press.
	 */
	private int keyBackClickCount = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean isConsumed = true; // 默认消费按键

		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			// The switch reads the count before incrementing it. Press one (0) shows the tip and
			// schedules the reset; press two within 3000 ms (1) finishes the activity; any further
			// presses fall to the default case and do nothing until the reset.
			switch (keyBackClickCount++) {

			case 0:
				Toast.makeText(this, "双击退出", Toast.LENGTH_SHORT).show();
				// Each first press creates a new Timer, whose task runs on that timer's own
				// thread.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						keyBackClickCount = 0;
					}
				}, 3000);

				break;

			case 1:
				finish();
				break;
			default:
				break;
			}

			break;

		// The menu key is consumed and ignored.
		case KeyEvent.KEYCODE_MENU:

			break;

		default:
			// All other keys get the default handling.
			isConsumed = super.onKeyDown(keyCode, event);
			break;
		}

		return isConsumed;
	}
}
