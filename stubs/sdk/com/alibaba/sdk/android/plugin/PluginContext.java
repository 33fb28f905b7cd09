// Stand-in for the vendor sign-in SDK's plugin context: passed to plugin adapters; carries nothing.
package com.alibaba.sdk.android.plugin;

public class PluginContext {
}
