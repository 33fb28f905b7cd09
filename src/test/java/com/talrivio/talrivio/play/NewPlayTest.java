/*
 * Tests the new-play form. open waits until the type spinner holds its four types, and fill
 * selects type index 2 and sets the text fields. Submitting then either posts the play or is
 * refused with a toast. A posted play is looked for in the discovery list, hosted in a bare
 * activity, and the refusal test ends by checking that the plays table still holds 7 rows.
 */
package com.talrivio.talrivio.play;

import static com.talrivio.talrivio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewPlayTest {

    @Before
    public void setUp() {
        TestSupport.newRequestQueue();
        TestSupport.server().reset();
        TestSupport.signIn("1", "小测");
    }

    private static NewPlayActivity open() {
        NewPlayActivity activity = Robolectric.buildActivity(NewPlayActivity.class).setup().get();
        Spinner type = (Spinner) activity.findViewById(R.id.playType);
        // The adapter is only present once loaded, so the test waits for it and all four entries
        // before selecting index 2.
        waitFor(() -> type.getAdapter() != null && type.getAdapter().getCount() == 4);
        return activity;
    }

    private static void fill(NewPlayActivity activity, String title, String startTime) {
        ((Spinner) activity.findViewById(R.id.playType)).setSelection(2); // 运动
        ((EditText) activity.findViewById(R.id.playTitle)).setText(title);
        ((EditText) activity.findViewById(R.id.startTime)).setText(startTime);
        ((EditText) activity.findViewById(R.id.address)).setText("人民公园");
        ((EditText) activity.findViewById(R.id.content)).setText("早上七点集合");
    }

    @Test
    public void aFilledInPlayAppearsInAllPlays() {
        NewPlayActivity activity = open();
        // Index 2 must be the type that fill selects.
        assertEquals("运动", ((Spinner) activity.findViewById(R.id.playType)).getAdapter().getItem(2));
        fill(activity, "晨练太极", "2016-06-05 07:00");
        activity.findViewById(R.id.submit).performClick();
        waitFor(activity::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

        // The new play is checked through the discovery fragment, and its type reaches the started
        // detail intent as the code sport.
        FragmentActivity host = TestSupport.host(new Play_DiscoveryFragment());
        ListView all = (ListView) host.findViewById(R.id.discovery_listview);
        waitFor(() -> Plays.titles(all).size() == 6);
        // The new play comes first in the list.
        assertEquals("晨练太极", Plays.titles(all).get(0));
        all.performItemClick(null, 0, 0);
        assertEquals("sport", shadowOf(host).getNextStartedActivity().getStringExtra("typeCode"));
    }

    @Test
    public void aMissingTitleOrAStartTimeNotInTheFormIsRefused() {
        NewPlayActivity activity = open();
        // A title of only spaces counts as missing.
        fill(activity, "  ", "2016-06-05 07:00");
        activity.findViewById(R.id.submit).performClick();
        assertEquals("请填写活动标题", ShadowToast.getTextOfLatestToast());

        // A month, day and hour without leading zeros fail the yyyy-MM-dd HH:mm check, even though
        // the values themselves are valid.
        fill(activity, "晨练太极", "2016-6-5 7:00");
        activity.findViewById(R.id.submit).performClick();
        assertEquals("请按 yyyy-MM-dd HH:mm 填写开始时间", ShadowToast.getTextOfLatestToast());
        // Idling lets any sent request land; the screen stays open and the table keeps its 7 rows,
        // so neither attempt was posted.
        TestSupport.idle(500);
        assertFalse(activity.isFinishing());
        assertEquals(7, TestSupport.server().rows("plays").size());
    }
}
