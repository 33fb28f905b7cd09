package com.talrivio.talrivio.me;

import android.widget.ListView;
import android.widget.TextView;

import com.talrivio.talrivio.TestSupport;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.server.AppServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;


/**
 * What the user-centre tests share: the seed's user 1 signed in with the profile the server holds,
 * a host for the list fragments, reading a list's rows and scrolling it to its end.
 */
final class Me {

    private Me() {
    }

    /** Signs in the seed's user 1 ("小测") with the avatar and motto the server has for them. */
    static void signInTester() {
        TestSupport.signIn("1", "小测");
        Map<String, Object> u = user(1);
        App.setAvatar((String) u.get("avatar"));
        App.setMotto((String) u.get("motto"));
    }

    static Map<String, Object> user(int uid) {
        for (Map<String, Object> u : TestSupport.server().rows("users")) {
            if (((Number) u.get("uid")).intValue() == uid) {
                return u;
            }
        }
        throw new AssertionError("no user " + uid);
    }

    /** Adds posts "加帖 1".."加帖 n" of user 1 in circle 1; the last is the newest. */
    static void addPosts(int n) {
        AppServer server = TestSupport.server();
        for (int k = 1; k <= n; k++) {
            server.insert("posts", "gid", 1, "uid", 1, "title", "加帖 " + k, "content", "内容 " + k,
                    "picList", new ArrayList<String>(), "visitNum", 0, "createTime", "2016-06-01 09:00:00");
        }
    }


    /** The text of view id in each data row of the list, in order (the "no more" footer left out). */
    static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        if (list.getAdapter() == null) {
            return texts;
        }
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            TextView view = (TextView) list.getAdapter().getView(i, null, list).findViewById(id);
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /** Scrolls the list to its last row, as a user's fling would, and lets it lay out. */
    static void scrollToEnd(ListView list) {
        list.setSelection(list.getAdapter().getCount() - 1);
        TestSupport.idle(100);
    }
}
