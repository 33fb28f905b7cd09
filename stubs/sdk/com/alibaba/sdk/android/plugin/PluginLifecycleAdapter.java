// Stand-in for the vendor sign-in SDK's plugin lifecycle: start and stop of a plugin.
package com.alibaba.sdk.android.plugin;

import com.alibaba.sdk.android.app.AppContext;

public interface PluginLifecycleAdapter {

    void start(AppContext appContext, PluginContext pluginContext);

    void stop(AppContext appContext, PluginContext pluginContext);
}
