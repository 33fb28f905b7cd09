/*
 * Checks that the report screen shows the reported author and post from its intent extras. It also
 * checks that a blank reason or an offline submit is refused without writing anything. With a
 * network, the submit stores one row in the server's tips table and closes the screen. setUp takes
 * the server handle once, resets it and signs in user 1, and tearDown calls settle after each
 * test.
 */
package com.talrivio.talrivio.me;

import static com.talrivio.talrivio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;
import com.talrivio.talrivio.server.AppServer;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReporterAvtivityTest {

    private AppServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        TestSupport.newRequestQueue();
        server.reset();
        TestSupport.signIn("1", "小测");
    }

    @After
    public void tearDown() {
        TestSupport.settle();
    }

    @Test
    public void storesTheReasonAndRefusesAnEmptyOneOrNoNetwork() {
        // type and infoId go in as strings, yet the stored row is expected to hold the numbers 2
        // and 22.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReporterAvtivity.class)
                .putExtra("username", "阿丽").putExtra("avatarUrl", server.baseUrl() + "/img/avatar-2.png")
                .putExtra("title", "摄影日记第22篇").putExtra("absContent", "今天在街角...")
                .putExtra("type", "2").putExtra("infoId", "22");
        ReporterAvtivity activity = Robolectric.buildActivity(ReporterAvtivity.class, intent).setup().get();
        assertEquals("阿丽", ((TextView) activity.findViewById(R.id.username)).getText().toString());
        assertEquals("摄影日记第22篇", ((TextView) activity.findViewById(R.id.reportTitle)).getText().toString());

        ((EditText) activity.findViewById(R.id.reason)).setText("  ");
        activity.findViewById(R.id.submit).performClick();
        assertEquals("请填写举报理由", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.reason)).setText("广告");
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline attempt.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.submit).performClick();
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
        // Idling gives any request that might have been sent time to land before the test checks
        // that no tip was written.
        TestSupport.idle(300);
        assertTrue(server.rows("tips").isEmpty());

        shadowOf(cm).setActiveNetworkInfo(network);
        activity.findViewById(R.id.submit).performClick();
        // Only with the network restored does submit go through, and the activity finishing marks
        // the reply.
        waitFor(activity::isFinishing);
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
        List<Map<String, Object>> tips = server.rows("tips");
        assertEquals(1, tips.size());
        // The uid of 1 comes from the signed-in user, since the extras carry no uid.
        assertEquals(1, tips.get(0).get("uid"));
        assertEquals(2, tips.get(0).get("type"));
        assertEquals(22, tips.get(0).get("infoId"));
        assertEquals("广告", tips.get(0).get("content"));
    }
}
