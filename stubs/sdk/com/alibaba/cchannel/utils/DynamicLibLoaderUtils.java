// Stand-in for the vendor push SDK's library loader helpers: the SDK's folder in the app's cache.
package com.alibaba.cchannel.utils;

import android.content.Context;

import java.io.File;

public final class DynamicLibLoaderUtils {

    private DynamicLibLoaderUtils() {
    }

    public static File getCachePath(Context context) {
        return new File(context.getCacheDir(), "cchannel");
    }
}
