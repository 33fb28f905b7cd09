/*
 * Plugin lifecycle hooks for the open-account UI: syncStart stores the app context and its
 * SecurityGuardService in the static fields a.a and a.b, start registers a b instance as
 * OpenAccountUIService, and stop unregisters it.
 */
package com.alibaba.sdk.android.openaccount.ui.impl;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.openaccount.ui.OpenAccountUIService;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.PluginLifecycleAdapter;
import com.alibaba.sdk.android.plugin.PluginSyncLifecycleAdapter;
import com.alibaba.sdk.android.registry.ServiceRegistration;
import com.alibaba.sdk.android.security.SecurityGuardService;

import java.util.Collections;
import java.util.Map;

public class OpenAccountUILifecycleAdapter implements PluginLifecycleAdapter, PluginSyncLifecycleAdapter {
    private ServiceRegistration registration;

    @Override
    public void start(AppContext appContext, PluginContext pluginContext) {
        Map map = Collections.singletonMap("$isv_scope$", "true");
        // The handle kept here is the only thing stop has for unregistering the service.
        this.registration = appContext.registerService(new Class[]{OpenAccountUIService.class}, new b(), map);
    }

    @Override
    public void stop(AppContext appContext, PluginContext pluginContext) {
        // Covers a stop with no prior start, when no registration exists.
        if (this.registration != null) {
            appContext.unregisterService(this.registration);
        }
    }

    @Override
    public void syncStart(AppContext appContext, PluginContext pluginContext) {
        a.a = appContext;
        a.b = appContext.getService(SecurityGuardService.class);
    }
}
