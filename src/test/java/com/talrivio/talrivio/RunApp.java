/*
 * Follows the app's own start path instead of opening MainActivity directly: the splash's timed
 * hand-off, then the optional welcome page. The intent each screen starts is passed on to the next
 * activity. Once the headline list has loaded, the test prints the title, the top-bar text, the
 * tab labels, the current page and up to five headlines. It then draws the decor view into a 480
 * by 800 bitmap, which NATIVE graphics mode really renders.
 */
package com.talrivio.talrivio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -q test -Dtest=RunApp` runs the app against the replacement server, from the
 * launcher through the welcome page into the main screen, prints what the main screen shows and
 * saves a screenshot to target/screenshots/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        System.out.println("server: " + TestSupport.server().baseUrl());
        EntrySplashActivity splash = Robolectric.buildActivity(EntrySplashActivity.class).setup().get();
        // Advances the fake clock by the splash's own duration, so its delayed start of the next
        // screen runs.
        TestSupport.idle(EntrySplashActivity.SPLASH_DURATION);
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("splash opened: " + next.getComponent().getShortClassName());
        // The welcome page appears only when the splash chose it; its enter button then starts the
        // next screen.
        if (next.getComponent().getClassName().equals(WelcomeActivity.class.getName())) {
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
            welcome.findViewById(R.id.enter).performClick();
            next = shadowOf(welcome).getNextStartedActivity();
            System.out.println("welcome opened: " + next.getComponent().getShortClassName());
        }
        // The activity is built with the last started intent, so any extras the splash or welcome
        // page added reach MainActivity.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final ListView headlines = (ListView) main.findViewById(R.id.headline_listView);
        // A count above the header rows plus one means at least two adapter entries beyond the
        // headers; for example, with 1 header the count must be 3 or more.
        TestSupport.waitFor(() -> headlines.getAdapter() != null
                && headlines.getAdapter().getCount() > headlines.getHeaderViewsCount() + 1);

        System.out.println("title: " + ((TextView) main.findViewById(R.id.title)).getText());
        System.out.println("top bar: " + ((TextView) main.findViewById(R.id.actionbar_tv1)).getText());
        // Each pair is a tab container and its label, and the label is looked up inside the
        // container.
        int[][] tabs = {{R.id.tab_ll_headline, R.id.headlineText}, {R.id.tab_ll_circle, R.id.circleText},
                {R.id.tab_ll_play, R.id.playText}, {R.id.tab_ll_message, R.id.messageText},
                {R.id.tab_ll_discovery, R.id.discoveryText}};
        StringBuilder tabNames = new StringBuilder("tabs:");
        for (int[] tab : tabs) {
            tabNames.append(' ').append(((TextView) main.findViewById(tab[0]).findViewById(tab[1])).getText());
        }
        System.out.println(tabNames);
        System.out.println("page: " + ((ViewPager) main.findViewById(R.id.main_viewpager)).getCurrentItem());
        ListAdapter adapter = headlines.getAdapter();
        // Runs from the first data position to at most five rows on, capped by the count; with 1
        // header and a count of 4, min(4, 6) = 4, so positions 1 to 3 are printed.
        for (int i = headlines.getHeaderViewsCount(); i < Math.min(adapter.getCount(), headlines.getHeaderViewsCount() + 5); i++) {
            View row = adapter.getView(i, null, headlines);
            TextView title = (TextView) row.findViewById(R.id.title);
            System.out.println("headline: " + (title != null ? title.getText() : "?"));
        }

        View root = main.getWindow().getDecorView();
        int w = 480;
        int h = 800;
        // Measuring and laying out at exactly 480 by 800 gives the view tree a size to draw at;
        // the white fill covers the transparent start of a new ARGB_8888 bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        File out = new File("target/screenshots/main.png");
        // The path is relative to the working directory, and mkdirs creates target/screenshots
        // when it is missing.
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
        assertTrue(out.length() > 0);
    }
}
