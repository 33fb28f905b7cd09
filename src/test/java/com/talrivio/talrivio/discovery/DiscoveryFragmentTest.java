/*
 * Drives the discovery fragment inside a bare FragmentActivity and checks which screen each entry
 * opens, depending on whether a user is signed in and online. Every test starts from a reset
 * server and a signed-out state. A tap on a guarded entry therefore first raises a sign-in prompt,
 * which the test answers before checking the uid, the stored preferences and the user name.
 * Started screens are read back from the activity's shadow, where a null intent means the tap
 * opened nothing.
 */
package com.talrivio.talrivio.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;

import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.server.AppServer;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryFragmentTest {

    private AppServer server;
    private FragmentActivity activity;

    @Before
    public void setUp() {
        server = TestSupport.server();
        TestSupport.newRequestQueue();
        server.reset();
        TestSupport.signOut();
        // commitNow adds the fragment synchronously, so its views can be found and clicked as soon
        // as setUp returns.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new DiscoveryFragment()).commitNow();
    }

    /**
     * Clicks a view and returns the intent it started, or null. Each call takes one started intent
     * off the shadow's queue, so a leftover from an earlier tap would show up here.
     */
    private Intent tap(int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }


    /**
     * The same "configuration" preferences that the sign-in state is checked in below.
     */
    private SharedPreferences preferences() {
        return activity.getSharedPreferences("configuration", Context.MODE_PRIVATE);
    }

    @Test
    public void signedOutAsksToSignInThenOpensJobsAndHouses() {
        assertNull(tap(R.id.ll_workauthentication));
        assertEquals(activity.getString(R.string.loginTip), ShadowToast.getTextOfLatestToast());

        TestSupport.answerSignIn("newcomer");
        TestSupport.waitFor(() -> !App.getUid().equals(App.NOT_LOGIN));

        // The uid is looked up in the server's users table by account. The "" + turns the stored
        // number into the string form that App.getUid returns.
        Map<String, Object> user = server.rows("users").stream()
                .filter(u -> "newcomer".equals(u.get("account"))).findFirst().get();
        assertEquals("" + user.get("uid"), App.getUid());
        assertEquals(App.getUid(), preferences().getString("uid", ""));
        // A user without a nick is stored with the flag "0"; the next test shows "1" for a user
        // who has one.
        assertEquals("0", preferences().getString("nick", ""));
        assertEquals("newcomer", App.getUsername());

        assertEquals(WorkActivity.class.getName(), tap(R.id.ll_workauthentication).getComponent().getClassName());
        assertEquals(HouseActivity.class.getName(), tap(R.id.ll_house).getComponent().getClassName());
        // Even when signed in, the weather entry starts nothing and only shows a toast.
        assertNull(tap(R.id.ll_weather));
        assertEquals("敬请期待!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signingInFromHousesAsAUserWithANickStoresTheNickFlag() {
        assertNull(tap(R.id.ll_house));

        TestSupport.answerSignIn("tester");
        TestSupport.waitFor(() -> App.getUid().equals("1"));

        assertEquals("1", preferences().getString("nick", ""));
        assertEquals("小测", App.getNick());
    }

    @Test
    public void aRefusedSignInShowsTheServersMessageAndStaysSignedOut() {
        tap(R.id.ll_workauthentication);

        // The server refuses this account, its message is shown as the toast, and the uid stays
        // NOT_LOGIN both in memory and in the preferences.
        TestSupport.answerSignIn("blocked");
        TestSupport.waitFor(() -> "该账号已被禁用".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(App.NOT_LOGIN, App.getUid());
        assertEquals(App.NOT_LOGIN, preferences().getString("uid", ""));
    }

    @Test
    public void signedInButOfflineTellsTheUserAndOpensNothing() {
        TestSupport.signIn("1", "小测");
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see itself as offline. Both guarded entries must
        // then open nothing, and the last toast mentions the network.
        shadowOf(cm).setActiveNetworkInfo(null);

        assertNull(tap(R.id.ll_workauthentication));
        assertNull(tap(R.id.ll_house));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("网络"));
    }
}
