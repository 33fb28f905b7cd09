// Stand-in for the vendor sign-in SDK's entry point: builds the service registry, starts the
// open-account UI plugin, registers the OAuth and media services and reports success at once.
package com.alibaba.sdk.android;

import android.content.Context;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.media.MediaService;
import com.alibaba.sdk.android.openaccount.OauthService;
import com.alibaba.sdk.android.openaccount.ui.impl.OpenAccountUILifecycleAdapter;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.taobao.tae.sdk.callback.InitResultCallback;

import java.util.Collections;
import java.util.Map;

public final class AlibabaSDK {

    private static volatile AppContext appContext;

    private AlibabaSDK() {
    }

    /**
     * Runs synchronously on the caller's thread; onSuccess is called before this returns.
     */
    public static void asyncInit(Context context, InitResultCallback callback) {
        AppContext app = new AppContext();
        PluginContext pluginContext = new PluginContext();
        OpenAccountUILifecycleAdapter adapter = new OpenAccountUILifecycleAdapter();
        adapter.syncStart(app, pluginContext);
        adapter.start(app, pluginContext);
        Map<String, String> none = Collections.emptyMap();
        app.registerService(new Class<?>[]{OauthService.class}, new OauthService(), none);
        app.registerService(new Class<?>[]{MediaService.class},
                new MediaService(context.getApplicationContext()), none);
        appContext = app;
        callback.onSuccess();
    }

    /**
     * Returns null before asyncInit or when no service of that type is registered.
     */
    public static <T> T getService(Class<T> type) {
        AppContext app = appContext;
        return app == null ? null : app.getService(type);
    }
}
