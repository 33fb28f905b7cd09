/*
 * Static helpers used across the screens. Sign-in runs in two steps: login shows the open-account
 * dialog, and on success register posts the session's authorization code to Urls.Register. When
 * the session has other info, register also sends its "access_token" as "wxToken". The reply's uid
 * and a nick-present flag go into the "configuration" preferences, and the full profile goes into
 * App. The other helpers stand alone: network check, keyboard, list height, percent unescaping,
 * link parsing, web view settings, Uri to path, the crop intent and time shortening.
 */
package com.talrivio.talrivio.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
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
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.config.Urls;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Helpers shared by the screens: network state, sign-in, keyboard, list and web view set-up, and
 * link and time parsing.
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * Background work such as preparing an upload.
     */
    public static final ExecutorService SERVICE = Executors.newCachedThreadPool();

    /**
     * Returns false when there is no connectivity service or no active network.
     */
    public static boolean isNetWork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void NetWorkError(Context context) {
        Toast.makeText(context, "网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
    }

    /**
     * Signs in through the open-account dialog, registers the session with the server, and keeps
     * the user in the "configuration" preferences and in App. It opens no screen: a missing nick
     * is asked for at the next start.
     */
    public static void login(final Activity activity, final RequestQueue queue) {
        // The dialog reports back through the callback. Failure is ignored, so nothing happens
        // when sign-in is cancelled or fails.
        OpenAccountUIService service = AlibabaSDK.getService(OpenAccountUIService.class);
        service.showLogin(activity, new LoginCallback() {
            @Override
            public void onSuccess(OpenAccountSession session) {
                register(activity, queue, session);
            }

            @Override
            public void onFailure(int code, String msg) {
            }
        });
    }

    private static void register(final Activity activity, RequestQueue queue, final OpenAccountSession session) {
        StringRequest request = new StringRequest(Request.Method.POST, Urls.Register, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject json = new JSONObject(s);
                    if (!json.optBoolean("success")) {
                        Toast.makeText(activity, json.optString("message"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONObject value = json.getJSONObject("value");
                    String nick = value.optString("nick");
                    SharedPreferences.Editor editor = activity.getSharedPreferences("configuration", Context.MODE_PRIVATE).edit();
                    editor.putString("uid", value.optString("uid"));
                    // The flag is "0" when the nick is empty or the text "null", which optString
                    // gives for a JSON null; otherwise it is "1".
                    editor.putString("nick", nick.equals("") || nick.equals("null") ? "0" : "1");
                    // apply writes in the background, while App is updated in memory right away
                    // below.
                    editor.apply();
                    App.setUid(value.optString("uid"));
                    App.setUsername(value.optString("username"));
                    App.setAvatar(value.optString("avatar"));
                    App.setNick(nick);
                    App.setGender(value.optString("gender"));
                    App.setAge(value.optString("age"));
                    App.setMotto(value.optString("motto"));
                    App.setPhone(value.optString("phone"));
                    App.setRegisterTime(value.optString("registerTime"));
                } catch (JSONException e) {
                    logError(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(activity, "网络异常!", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", session.getAuthorizationCode());
                // The extra token is sent only when the session carries other info.
                if (session.getOtherInfo() != null) {
                    params.put("wxToken", session.getOtherInfo().get("access_token").toString());
                }
                return params;
            }
        };
        queue.add(request);
    }

    /**
     * Shows (show true) or hides the soft keyboard for the given box.
     */
    public static void popSoftkeyboard(Context context, EditText editText, boolean show) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            // Focus is requested first so the keyboard attaches to this box.
            editText.requestFocus();
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static void logError(Exception e) {
        Log.e(TAG, e.toString(), e);
    }

    /**
     * Makes a list inside a scrolling page as tall as all its rows.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        // Each row is built fresh, with no recycled view, and measured with unspecified specs (0),
        // so it takes its natural height.
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(0, 0);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, so n rows add n-1 divider heights: 3 rows of 50 px with
        // a 1 px divider give 152. An empty adapter gives 0.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /**
     * Undoes the %XX and %uXXXX escaping used in page links.
     */
    public static String unescape(String src) {
        // Walks the string once; at each position it handles a %uXXXX escape, a run of %XX bytes,
        // or a plain character.
        StringBuilder out = new StringBuilder(src.length());
        int i = 0;
        while (i < src.length()) {
            char c = src.charAt(i);
            // The four hex digits form one UTF-16 unit: "%u0041" appends 'A' and advances 6.
            if (c == '%' && i + 1 < src.length() && src.charAt(i + 1) == 'u' && isHex(src, i + 2, 4)) {
                out.append((char) Integer.parseInt(src.substring(i + 2, i + 6), 16));
                i += 6;
            } else if (c == '%' && isHex(src, i + 1, 2)) {
                int start = i;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Consecutive %XX escapes are gathered as bytes and decoded together, so a
                // multi-byte UTF-8 character survives: "%C3%A9" becomes "é".
                while (i < src.length() && src.charAt(i) == '%' && isHex(src, i + 1, 2)) {
                    bytes.write(Integer.parseInt(src.substring(i + 1, i + 3), 16));
                    i += 3;
                }
                try {
                    out.append(new String(bytes.toByteArray(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // If UTF-8 were unsupported, the escaped run would be copied unchanged.
                    out.append(src, start, i);
                }
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static boolean isHex(String s, int from, int count) {
        // A range past the end counts as not hex, so an escape cut off at the end stays literal.
        if (from + count > s.length()) {
            return false;
        }
        for (int i = from; i < from + count; i++) {
            if (Character.digit(s.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The value of method= in a link such as http://talrivio/?method=replyFloor&amp;rid=3, else "".
     */
    public static String getMethod(String url) {
        // Takes the first '&'-separated query pair starting with "method=":
        // "...?rid=3&method=replyFloor" gives "replyFloor". The value is returned raw, without
        // unescaping.
        int q = url.indexOf('?');
        if (q < 0) {
            return "";
        }
        for (String pair : url.substring(q + 1).split("&")) {
            if (pair.startsWith("method=")) {
                return pair.substring("method=".length());
            }
        }
        return "";
    }

    public static boolean isEmptyContainSpace(EditText editText) {
        // A box holding only whitespace counts as empty.
        return editText.getText().toString().trim().length() == 0;
    }

    public static void initWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        // A wide viewport with overview mode makes the page load zoomed out to fit the view's
        // width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    /**
     * The file path behind a file:// or content:// Uri.
     */
    public static String getPath(Context context, Uri uri) {
        // A file Uri carries the path directly. Other Uris are looked up in the content resolver's
        // DATA column.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            // When the resolver gives no cursor, the Uri's own path is returned.
            return uri.getPath();
        }
        try {
            // Returns null when the query matches no row. The finally block closes the cursor in
            // every case.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Starts the system crop of uri into outUri at the given size, for a result.
     */
    public static void cropImageUri(Activity activity, Uri uri, Uri outUri, int outputX, int outputY, int requestCode) {
        // The crop is square (1:1) and written to outUri as JPEG rather than returned in the
        // intent. The result arrives in onActivityResult under requestCode.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", "JPEG");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * A play's start time "yyyy-MM-dd HH:mm[:ss]" shown short as "MM-dd HH:mm".
     */
    public static String _disposeTime(String time) {
        // Null, anything shorter than 16 characters, or anything without '-' at index 4 is
        // returned unchanged.
        if (time == null || time.length() < 16 || time.charAt(4) != '-') {
            return time;
        }
        // Keeps characters 5 through 15, dropping the year, its dash and any seconds; a
        // 19-character value loses its first 5 and last 3 characters.
        return time.substring(5, 16);
    }
}
