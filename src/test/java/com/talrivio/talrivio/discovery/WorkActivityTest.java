/*
 * Checks that the job screen shows its title and loads the job list page. Unlike the house screen,
 * it opens a link from that page in its own WebView instead of starting another screen.
 */
package com.talrivio.talrivio.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;
import com.talrivio.talrivio.config.Urls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkActivityTest {

    @Before
    public void setUp() {
        TestSupport.newRequestQueue();
        TestSupport.server().reset();
        TestSupport.signIn("1", "小测");
    }

    @Test
    public void loadsTheJobListAndFollowsItsLinksInPlace() {
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        assertEquals("找工作", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(Urls.findWork, shadowOf(webView).getLastLoadedUrl());

        // The first link of the served list must be a detail link: the list URL with "list"
        // replaced by "detail?pid=". The client must take it and load it into the same WebView.
        String detail = HouseActivityTest.links(TestSupport.get(Urls.findWork)).get(0);
        assertTrue(detail.startsWith(Urls.findWork.replace("list", "detail?pid=")));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, detail));
        assertEquals(detail, shadowOf(webView).getLastLoadedUrl());
    }
}
