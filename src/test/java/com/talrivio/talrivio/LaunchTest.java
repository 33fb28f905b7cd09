/*
 * Drives the launch flow from the splash screen against the test server. setUp gives each test a
 * new request queue, a reset server and a signed-out user, so launches within one test share state
 * but separate tests do not. launch runs a whole splash cycle and returns the next screen, which
 * the tests compare by class name. Expected are welcome on the first launch and main after it, the
 * profile form for a signed-in user without a nick, and welcome even when no launch ad exists.
 */
package com.talrivio.talrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.me.CompleteInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        TestSupport.newRequestQueue();
        TestSupport.server().reset();
        TestSupport.signOut();
    }

    /**
     * Runs the splash until it has shown its ad and its delay has passed; returns what it opened.
     */
    public static Intent launch() {
        EntrySplashActivity splash = Robolectric.buildActivity(EntrySplashActivity.class).setup().get();
        final ImageView ad = (ImageView) splash.findViewById(R.id.welcome_ad);
        // Waiting for the ad first makes the test cover the ad path before the delay is run off.
        TestSupport.waitFor(() -> ad.getDrawable() != null);
        TestSupport.idle(EntrySplashActivity.SPLASH_DURATION);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    private static String opened(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void theFirstLaunchShowsTheWelcomePageOnlyOnce() {
        assertEquals(WelcomeActivity.class.getName(), opened(launch()));
        assertEquals(MainActivity.class.getName(), opened(launch()));
    }

    @Test
    public void aSignedInUserWithoutNickCompletesTheProfileAndTheStoredUidRefillsTheUser() {
        // Sets the first-launch flag so the launch skips the welcome page and reaches the
        // signed-in branch.
        RuntimeEnvironment.getApplication().getSharedPreferences("FirstLogin", Context.MODE_PRIVATE)
                .edit().putString("firstTime", "1").commit();
        TestSupport.signIn("1", "");

        Intent next = launch();
        // The nick comes from the server's record for uid 1, which shows the stored uid was used
        // to fetch the user again.
        TestSupport.waitFor(() -> "小测".equals(App.getNick()));

        assertEquals(CompleteInfoActivity.class.getName(), opened(next));
        assertEquals("1", next.getStringExtra("type"));
        assertEquals("1", App.getUid());

        TestSupport.signIn("1", "小测");
        assertEquals(MainActivity.class.getName(), opened(launch()));
    }

    @Test
    public void withoutALaunchAdTheSplashStillMovesOn() {
        TestSupport.server().delete("ads", "kind", "launch");
        EntrySplashActivity splash = Robolectric.buildActivity(EntrySplashActivity.class).setup().get();
        // Lets the ad request, which now finds no launch ad, finish before the delay is run off.
        TestSupport.settle();
        TestSupport.idle(EntrySplashActivity.SPLASH_DURATION);
        assertEquals(WelcomeActivity.class.getName(), opened(shadowOf(splash).getNextStartedActivity()));
    }

    @Test
    public void theWelcomeButtonOpensTheMainScreen() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        welcome.findViewById(R.id.enter).performClick();

        assertEquals(MainActivity.class.getName(), opened(shadowOf(welcome).getNextStartedActivity()));
        assertTrue(welcome.isFinishing());
    }
}
