/*
 * Checks how OpenAccountUILifecycleAdapter registers the UI service. One exists after startup, and
 * stop on a fresh adapter leaves it in place. start then registers a new instance, and stop
 * removes it so the lookup returns null.
 */
package com.alibaba.sdk.android.openaccount.ui.impl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotSame;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.openaccount.ui.OpenAccountUIService;
import com.alibaba.sdk.android.plugin.PluginContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiServiceRegistrationTest {

    @Test
    public void startRegistersStopUnregistersAndStopBeforeStartDoesNothing() {
        OpenAccountUIService atStartup = AlibabaSDK.getService(OpenAccountUIService.class);
        assertNotNull(atStartup);

        OpenAccountUILifecycleAdapter adapter = new OpenAccountUILifecycleAdapter();
        // A stop before any start must not unregister the service registered at startup.
        adapter.stop(a.a, new PluginContext());
        assertSame(atStartup, AlibabaSDK.getService(OpenAccountUIService.class));

        adapter.start(a.a, new PluginContext());
        OpenAccountUIService started = AlibabaSDK.getService(OpenAccountUIService.class);
        assertNotNull(started);
        assertNotSame(atStartup, started);

        adapter.stop(a.a, new PluginContext());
        assertNull(AlibabaSDK.getService(OpenAccountUIService.class));
    }
}
