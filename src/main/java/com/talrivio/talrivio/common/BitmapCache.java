/*
 * Keeps decoded bitmaps, keyed by URL, for Volley's ImageLoader in an LruCache capped at 10 MiB
 * and weighed by pixel bytes.
 */
package com.talrivio.talrivio.common;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory image cache for Volley's ImageLoader, sized by bytes.
 */
public class BitmapCache implements ImageLoader.ImageCache {

    private final LruCache<String, Bitmap> mCache;

    public BitmapCache() {
        mCache = new LruCache<String, Bitmap>(10 * 1024 * 1024) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // A bitmap weighs row bytes times height; a 100x100 ARGB_8888 bitmap has 400-byte
                // rows and weighs 40,000.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    @Override
    public Bitmap getBitmap(String url) {
        return mCache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        mCache.put(url, bitmap);
    }
}
