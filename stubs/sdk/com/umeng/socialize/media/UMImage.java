// Stand-in for the vendor share SDK's share image: an image address or a drawable resource.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private final String url;
    private final int resId;

    public UMImage(Context context, String url) {
        this.url = url;
        this.resId = 0;
    }

    public UMImage(Context context, int resId) {
        this.url = null;
        this.resId = resId;
    }

    /**
     * Null for a resource image.
     */
    public String getUrl() {
        return url;
    }

    /**
     * 0 for an address image.
     */
    public int getResId() {
        return resId;
    }
}
