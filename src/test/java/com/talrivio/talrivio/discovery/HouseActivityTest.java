/*
 * Checks the house screen, which loads the house search page into its WebView and routes the
 * page's links through its WebViewClient. Links are taken from the page the test server serves,
 * and handing each to shouldOverrideUrlLoading stands in for a user's tap. A house link of a known
 * kind starts HouseDetailActivity with a method and a detail URL; the test then builds that screen
 * to check its title and loaded page. Any other link is taken by the client without starting a
 * screen or changing the loaded page.
 */
package com.talrivio.talrivio.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.talrivio.talrivio.R;
import com.talrivio.talrivio.TestSupport;
import com.talrivio.talrivio.config.Urls;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HouseActivityTest {

    private HouseActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        TestSupport.newRequestQueue();
        TestSupport.server().reset();
        TestSupport.signIn("1", "小测");
        activity = Robolectric.buildActivity(HouseActivity.class).setup().get();
        webView = (WebView) activity.findViewById(R.id.webview);
    }

    /** Taps a link of the page: the WebView hands it to the screen's client. */
    private Intent tap(String link) {
        // tap asserts that the client takes the link itself, so a link the client let the WebView
        // load would fail here before any intent is read.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Collects every href of a page in order. HTML escapes & as &amp; inside attributes, so it is
     * turned back to & to give the URL the WebView would hand on; WorkActivityTest reuses this.
     */
    static List<String> links(String html) {
        List<String> links = new ArrayList<>();
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        while (m.find()) {
            links.add(m.group(1).replace("&amp;", "&"));
        }
        return links;
    }

    @Test
    public void eachKindOfHouseLinkOpensItsDetailAndOtherLinksStay() {
        assertEquals(Urls.findHouse, shadowOf(webView).getLastLoadedUrl());
        String[][] kinds = {{"new", Urls.newhouseDetail, "新房"}, {"old", Urls.oldDetail, "二手房"},
            {"rent", Urls.rentDetail, "租房"}};

        for (String[] kind : kinds) {
            String link = links(TestSupport.get(Urls.findHouse)).stream()
                    .filter(l -> l.contains("method=house-" + kind[0] + "&")).findFirst().get();
            // Everything after "pid=" is taken as the id, which holds only while pid is the last
            // parameter. For "...&pid=7" the id is "7", and the expected URL is the kind's format
            // string filled with "7".
            String id = link.substring(link.indexOf("pid=") + 4);

            Intent detail = tap(link);

            assertEquals(HouseDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals("house-" + kind[0], detail.getStringExtra("method"));
            assertEquals(String.format(kind[1], id), detail.getStringExtra("url"));
            HouseDetailActivity shown = Robolectric.buildActivity(HouseDetailActivity.class, detail).setup().get();
            assertEquals(kind[2], ((TextView) shown.findViewById(R.id.title)).getText().toString());
            assertEquals(detail.getStringExtra("url"),
                    shadowOf((WebView) shown.findViewById(R.id.webview)).getLastLoadedUrl());
        }

        // A link that is not a house link is still taken by the client, yet starts nothing, and
        // the WebView stays on the house page.
        assertNull(tap(Urls.findWork));
        assertEquals(Urls.findHouse, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void anAppLinkOfAnotherMethodOpensNothing() {
        // An app-scheme link whose method is not one of the three house kinds starts nothing
        // either.
        assertNull(tap("http://talrivio/?method=house-shop&pid=1"));
    }
}
