/*
 * Opens the image pager on three pictures from the test server, starting at index 1, and checks
 * that the indicator reads position plus one over the count after each page change. It then waits
 * for a page to show its bitmap and expects a click on it to finish the activity.
 */
package com.talrivio.talrivio;

import static com.talrivio.talrivio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivio.talrivio.server.AppServer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImagePagerActivityTest {

    @Test
    public void opensAtTheGivenPictureAndSwipesToTheOthers() {
        AppServer server = TestSupport.server();
        ArrayList<String> pictures = new ArrayList<>(Arrays.asList(server.baseUrl() + "/img/post-22-1.png",
                server.baseUrl() + "/img/post-22-2.png", server.baseUrl() + "/img/post-22-3.png"));
        // mArrayUri carries the picture list and mPagerPosition the starting index, so the pager
        // opens on the second of three and the indicator reads 2/3.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePagerActivity.class)
                .putExtra("mArrayUri", pictures).putExtra("mPagerPosition", 1).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ImagePagerActivity activity = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        TextView indicator = (TextView) activity.findViewById(R.id.indicator);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/3", indicator.getText().toString());

        pager.setCurrentItem(2);
        assertEquals("3/3", indicator.getText().toString());
        pager.setCurrentItem(0);
        assertEquals("1/3", indicator.getText().toString());
        // The bitmap loads from the server asynchronously, so the click waits until a page
        // actually shows an image.
        waitFor(() -> pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() != null);

        pager.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
    }
}
