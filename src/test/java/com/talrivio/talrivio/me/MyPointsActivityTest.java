/*
 * Checks the points screen: the total, the history list paged 20 at a time, how each row is
 * formatted, retrying after a failed page, and the menu item that opens the rules page. The tests
 * add history rows for user 1 through `addPoints` and read the list through `Me.texts`. The
 * expected totals include the seed's rows worth +10, +5 and +1, which add up to 16.
 */
package com.talrivio.talrivio.me;

import static com.talrivio.talrivio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;
import com.talrivio.talrivio.config.Urls;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyPointsActivityTest {

    @Before
    public void setUp() {
        TestSupport.newRequestQueue();
        TestSupport.server().reset();
        Me.signInTester();
    }

    /**
     * Each row belongs to user 1. accountName is the kind of entry, accountinfo is its detail and
     * addAccount is the signed amount.
     */
    private static void addPoints(String name, String info, int points) {
        TestSupport.server().insert("points", "uid", 1, "accountName", name, "accountinfo", info,
                "addAccount", points, "createTime", "2016-06-01 09:00:00");
    }

    @Test
    public void showsTheTotalAndThePagedHistoryAndTheMenuOpensTheRules() {
        for (int k = 1; k <= 22; k++) {
            addPoints("回帖", "加帖 " + k, 1);
        }
        MyPointsActivity activity = Robolectric.buildActivity(MyPointsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.pointHistoryList);
        waitFor(() -> Me.texts(list, R.id.title).size() == 20);
        // The seed's 16 plus 22 × 1 gives 38.
        assertEquals("38", ((TextView) activity.findViewById(R.id.points)).getText().toString());
        // The newest entry, "加帖 22", comes first.
        assertEquals("加帖 22", Me.texts(list, R.id.title).get(0));

        Me.scrollToEnd(list);
        // The second page holds 5 rows: 2 more added rows and the seed's 3, for 22 + 3 = 25.
        waitFor(() -> Me.texts(list, R.id.title).size() == 25);
        // Row 21 is the oldest added entry, followed by the seed rows; the registration row has no
        // detail, so its title is empty.
        assertEquals(Arrays.asList("加帖 1", "摄影日记第25篇", "摄影日记第3篇", ""),
                Me.texts(list, R.id.title).subList(21, 25));
        assertEquals(1, list.getFooterViewsCount());

        // The menu item opens the rules screen, which loads `Urls.account_rule` into its web view.
        shadowOf(activity).clickMenuItem(R.id.action_finish);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountRuleActivity.class.getName(), started.getComponent().getClassName());
        AccountRuleActivity rules = Robolectric.buildActivity(AccountRuleActivity.class, started).setup().get();
        assertEquals("积分规则", ((TextView) rules.findViewById(R.id.title)).getText().toString());
        assertEquals(Urls.account_rule, shadowOf((WebView) rules.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void aRowShowsItsKindWithOrWithoutDetailAndSignedPoints() {
        addPoints("违规扣分", "广告帖", -3);
        MyPointsActivity activity = Robolectric.buildActivity(MyPointsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.pointHistoryList);
        waitFor(() -> Me.texts(list, R.id.type).size() == 4);
        // 16 − 3 = 13.
        assertEquals("13", ((TextView) activity.findViewById(R.id.points)).getText().toString());
        // The kind ends in a colon only when a detail follows it. Positive amounts get a plus
        // sign, and negative amounts keep their minus sign.
        assertEquals(Arrays.asList("违规扣分:", "回帖:", "发帖:", "注册奖励"), Me.texts(list, R.id.type));
        assertEquals(Arrays.asList("-3", "+1", "+5", "+10"), Me.texts(list, R.id.ponints));
    }

    @Test
    public void pagingGoesOnAfterAFailedPage() {
        for (int k = 1; k <= 22; k++) {
            addPoints("回帖", "加帖 " + k, 1);
        }
        MyPointsActivity activity = Robolectric.buildActivity(MyPointsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.pointHistoryList);
        waitFor(() -> Me.texts(list, R.id.title).size() == 20);
        // The next page fails while the endpoint is down; once it is back, scrolling again must
        // load all 25 rows.
        TestSupport.server().down("getAccountList.do");
        Me.scrollToEnd(list);
        TestSupport.settle();
        TestSupport.server().up("getAccountList.do");
        Me.scrollToEnd(list);
        waitFor(() -> Me.texts(list, R.id.title).size() == 25);
    }
}
