/*
 * Checks that the application built from the manifest has set up its shared static state at start.
 * This covers the media service, the open-account UI service, the namespace, and the image style
 * strings derived from the screen width.
 */
package com.talrivio.talrivio.common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.openaccount.ui.OpenAccountUIService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartupTest {

    @Test
    public void manifestApplicationInitialisesSdkAndScreenSettings() {
        // The cast holds only while the manifest names LocalApplication as the application class.
        LocalApplication app = (LocalApplication) RuntimeEnvironment.getApplication();

        assertNotNull(App.mediaService);
        assertTrue(app.getMediaService() == App.mediaService);
        assertNotNull(AlibabaSDK.getService(OpenAccountUIService.class));
        assertEquals("talrivio-pd", App.NAMESPACE);
        int w = app.getResources().getDisplayMetrics().widthPixels;
        assertEquals(w, App.sWidthPix);
        // Each style is built from the width in pixels with integer division. For a width of 480
        // the list style is "@1e_1c_120w_120h", the welcome ad style is "@480w" and the avatar
        // style is "@48-1ci".
        assertEquals("@1e_1c_" + w / 4 + "w_" + w / 4 + "h", App.listImgStyle);
        assertEquals("@" + w + "w", App.welcomeAdStyle);
        assertEquals("@" + w / 10 + "-1ci", App.avatarStyle);
    }
}
