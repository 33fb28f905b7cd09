/*
 * Tests the enrolled-members screen paging. Through the server API it registers 25 users, names
 * them 成员1 to 成员25 and enrols each in play 5. Opened with aid 5, the list must first show 20 nicks
 * starting at 成员1 with no footer. After scrolling to row 19 it must show all 25, ending at 成员25,
 * with one footer.
 */
package com.talrivio.talrivio.play;

import static com.talrivio.talrivio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterMemberDetailTest {

    @Before
    public void setUp() {
        TestSupport.newRequestQueue();
        TestSupport.server().reset();
        TestSupport.signIn("1", "小测");
    }

    /**
     * Reads each data row's author view, leaving out footers; with no adapter yet it gives an
     * empty list.
     */
    private static List<String> nicks(ListView list) {
        List<String> nicks = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            nicks.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.author)).getText().toString());
        }
        return nicks;
    }

    @Test
    public void listsTheEnrolledUsersOfAPlayPageByPage() {
        for (int k = 1; k <= 25; k++) {
            // Each register call returns the new uid under "value", which the rename and enrol
            // calls use.
            String uid = Plays.api("register", "token", "member" + k).optJSONObject("value").optString("uid");
            Plays.api("updateUser.do", "uid", uid, "nick", "成员" + k);
            Plays.api("applyAction.do", "uid", uid, "aid", "5");
        }
        RegisterMemberDetailActivity activity = Robolectric.buildActivity(RegisterMemberDetailActivity.class,
                new Intent().putExtra("aid", "5")).setup().get();
        assertEquals("报名成员列表", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        ListView list = (ListView) activity.findViewById(R.id.listView);
        waitFor(() -> nicks(list).size() == 20);
        assertEquals("成员1", nicks(list).get(0));
        assertEquals(0, list.getFooterViewsCount());

        list.setSelection(19);
        waitFor(() -> nicks(list).size() == 25);
        assertEquals("成员25", nicks(list).get(24));
        assertEquals(1, list.getFooterViewsCount());
    }
}
