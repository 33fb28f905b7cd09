/*
 * Hosts MessageFragment in a bare FragmentActivity. It checks the reply and like badges, which
 * screen each row opens, and that the reply badge clears once its list has been viewed. setUp
 * commits the fragment with commitNow so its views exist before any test looks them up. The open
 * and next helpers take the started intents in click order.
 */
package com.talrivio.talrivio.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {

    private ActivityController<FragmentActivity> host;
    private FragmentActivity activity;

    @Before
    public void setUp() {
        TestSupport.newRequestQueue();
        TestSupport.server().reset();
        TestSupport.signIn("1", "小测");
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = host.get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new MessageFragment()).commitNow();
    }

    private TextView text(int id) {
        return (TextView) activity.findViewById(id);
    }

    private void waitForBadges(final String replies, final String likes) {
        // Both badges are checked in one condition, so the wait ends only when each shows its
        // expected text at the same moment.
        TestSupport.waitFor(() -> replies.equals(text(R.id.icon_comment_num).getText().toString())
                && likes.equals(text(R.id.icon_zan_num).getText().toString()));
    }

    @Test
    public void badgesCountNewRepliesAndLikesAndEachRowOpensItsScreen() {
        // After the reset, the tester has three new replies and three new likes, each badge shown
        // as +3.
        waitForBadges("+3", "+3");

        assertEquals(CommentActivity.class.getName(), open(R.id.rl_comment));
        assertEquals(ZanActivity.class.getName(), open(R.id.rl_zan));
        assertEquals(SystemActivity.class.getName(), open(R.id.rl_system_message));
    }

    @Test
    public void aBadgeClearsOnReturnOnceItsListWasRead() {
        waitForBadges("+3", "+3");
        activity.findViewById(R.id.rl_comment).performClick();
        // The reply list is really opened with the intent the row started, and the test waits
        // until it shows rows, treating that as the list being read.
        CommentActivity replies = Robolectric.buildActivity(CommentActivity.class, next()).setup().get();
        TestSupport.waitFor(() -> ((android.widget.ListView) replies.findViewById(R.id.listview)).getCount() > 0);

        // Pausing and resuming the host makes the fragment show fresh badges: the reply badge
        // turns empty while likes stay at +3.
        host.pause().resume();

        waitForBadges("", "+3");
    }

    private String open(int row) {
        activity.findViewById(row).performClick();
        return next().getComponent().getClassName();
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }
}
