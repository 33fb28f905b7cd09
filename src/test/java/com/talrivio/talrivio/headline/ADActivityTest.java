/*
 * Starts the ad screen with a url extra and checks three things: its WebView loads exactly that
 * link, the toolbar shows the ad title, and the toolbar's back button closes the screen.
 */
package com.talrivio.talrivio.headline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;
import com.talrivio.talrivio.server.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ADActivityTest {

    @Test
    public void loadsTheAdLinkItWasGivenAndBackCloses() {
        AppServer server = TestSupport.server();
        String link = server.baseUrl() + "/mobile/ad?id=1";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ADActivity.class).putExtra("url", link);

        ADActivity activity = Robolectric.buildActivity(ADActivity.class, intent).setup().get();

        assertEquals(link, shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("广告", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The toolbar's navigation button is one of its ImageButton children, so every ImageButton
        // child is clicked. The screen must be finishing afterwards.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }
}
