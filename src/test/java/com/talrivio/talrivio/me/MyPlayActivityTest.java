package com.talrivio.talrivio.me;

import static com.talrivio.talrivio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;
import com.talrivio.talrivio.me.adapter.MyPlayActivity;
import com.talrivio.talrivio.play.Activity_PlayDetailActivity;
import com.talrivio.talrivio.server.AppServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyPlayActivityTest {

    @Before
    public void setUp() {
        TestSupport.newRequestQueue();
        TestSupport.server().reset();
        Me.signInTester();
    }

    /** Adds open plays "加开活动 1".."加开活动 n" of user 2, each with user 1 enrolled. */
    private static void enrolInNewPlays(int n) {
        AppServer server = TestSupport.server();
        for (int k = 1; k <= n; k++) {
            Map<String, Object> play = server.insert("plays", "uid", 2, "typeCode", "sport", "title", "加开活动 " + k,
                    "description", "一起来", "place", "操场", "startTime", "2016-06-01 09:00",
                    "picList", new ArrayList<String>(), "chosen", 0, "stat", 1, "visitNum", 0,
                    "createTime", "2016-05-01 09:00:00");
            server.insert("members", "aid", play.get("aid"), "uid", 1, "createTime", "2016-05-02 09:00:00");
        }
    }

    @Test
    public void listsReleasedAndEnrolledPlaysPagedAndOpensTheirDetail() {
        enrolInNewPlays(20); // with the seed's plays 1 and 2: 22 enrolments
        MyPlayActivity activity = Robolectric.buildActivity(MyPlayActivity.class).setup().get();
        ListView released = (ListView) activity.findViewById(R.id.myplay_release_listview);
        ListView enrolled = (ListView) activity.findViewById(R.id.myplay_register_listview);
        waitFor(() -> Me.texts(released, R.id.title).size() == 3 && Me.texts(enrolled, R.id.title).size() == 20);
        assertEquals(Arrays.asList("未通过的活动", "生日派对", "羽毛球友谊赛"), Me.texts(released, R.id.title));
        assertEquals("报名:2", Me.texts(released, R.id.signinNum).get(2));
        assertEquals("加开活动 20", Me.texts(enrolled, R.id.title).get(0));

        released.performItemClick(null, 2, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_PlayDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("3", started.getStringExtra("aid"));
        assertEquals("sport", started.getStringExtra("typeCode"));

        activity.findViewById(R.id.ll_register).performClick();
        TestSupport.idle(500);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        Me.scrollToEnd(enrolled);
        waitFor(() -> Me.texts(enrolled, R.id.title).size() == 22);
        assertEquals(Arrays.asList("读书会：春天的诗", "周末香山徒步"), Me.texts(enrolled, R.id.title).subList(20, 22));
        enrolled.performItemClick(null, 20, 0);
        Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Activity_PlayDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2", detail.getStringExtra("aid"));
        assertEquals("party", detail.getStringExtra("typeCode"));
    }

    @Test
    public void releasedPlaysInReviewOrRefusedOnlySayTheirState() {
        ReleasePlayFragment fragment = new ReleasePlayFragment();
        android.support.v4.app.FragmentActivity host = TestSupport.host(fragment);
        ListView released = (ListView) fragment.getView().findViewById(R.id.myplay_release_listview);
        waitFor(() -> Me.texts(released, R.id.title).size() == 3);
        released.performItemClick(null, 0, 0);
        assertEquals("未通过审核", ShadowToast.getTextOfLatestToast());
        released.performItemClick(null, 1, 0);
        assertEquals("审核中", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
