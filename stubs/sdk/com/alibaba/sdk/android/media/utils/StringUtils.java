// Stand-in for the vendor media SDK's string helpers: a fresh UUID without dashes.
package com.alibaba.sdk.android.media.utils;

import java.util.UUID;

public final class StringUtils {

    private StringUtils() {
    }

    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
