package com.talrivio.talrivio.common.photopick;

import android.net.Uri;

import com.talrivio.talrivio.common.base.App;

import java.io.File;

/**
 * Where camera and crop pictures are written.
 */
public class CameraPhotoUtil {

    /**
     * A new file Uri for one picture, in the app's external pictures folder (or its files folder).
     */
    public static Uri getOutputMediaFileUri() {
        File dir = App.getInstance().getExternalFilesDir("Pictures");
        if (dir == null) {
            dir = App.getInstance().getFilesDir();
        }
        dir.mkdirs();
        return Uri.fromFile(new File(dir, "IMG_" + System.currentTimeMillis() + "_" + System.nanoTime() % 1000 + ".jpg"));
    }
}
