package com.talrivio.talrivio.play;

import android.widget.ListView;
import android.widget.TextView;

import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * What the play tests share: data set up through the replacement server's API, a host for the
 * play fragments, and reading the titles a play list shows.
 */
final class Plays {

    private Plays() {
    }

    /**
     * Calls an endpoint of the replacement server with key/value pairs (test set-up, off the app);
     * the server reads a query string as it reads a form body.
     */
    static JSONObject api(String endpoint, String... keyValues) {
        try {
            StringBuilder query = new StringBuilder();
            for (int k = 0; k < keyValues.length; k += 2) {
                query.append(keyValues[k]).append('=').append(URLEncoder.encode(keyValues[k + 1], "UTF-8")).append('&');
            }
            JSONObject json = new JSONObject(TestSupport.get(TestSupport.server().baseUrl() + "/api/" + endpoint + "?" + query));
            if (!json.optBoolean("success")) {
                throw new AssertionError(endpoint + ": " + json);
            }
            return json;
        } catch (java.io.UnsupportedEncodingException | org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Adds open plays "加开活动 1".."加开活动 n" of user 2 (none chosen); the last is the newest. */
    static void addPlays(int n) {
        for (int k = 1; k <= n; k++) {
            api("saveOrUpdateAction.do", "uid", "2", "typeCode", "sport", "title", "加开活动 " + k,
                    "startTime", "2016-06-01 09:00", "place", "操场", "description", "一起来");
        }
    }


    /** The titles of the list's data rows, in order (the "no more" footer left out). */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        if (list.getAdapter() == null) {
            return titles;
        }
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title);
            titles.add(title.getText().toString());
        }
        return titles;
    }
}
