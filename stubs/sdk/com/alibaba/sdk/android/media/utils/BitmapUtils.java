// Stand-in for the vendor media SDK's bitmap helpers: shrinks an image file to about the asked
// size and returns it as JPEG bytes.
package com.alibaba.sdk.android.media.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps both sides at least the asked
     * size; returns null when the file cannot be decoded.
     */
    public static byte[] getSmallBitmapBytes(String path, int reqWidth, int reqHeight, int quality) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth
                && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
