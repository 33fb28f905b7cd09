// Stand-in for the vendor media SDK's upload service: "uploads" by storing a copy under the app's
// files folder (files/media/<namespace>/<alias or name>) and reports the copy's file:// URL.
package com.alibaba.sdk.android.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.media.upload.UploadListener;
import com.alibaba.sdk.android.media.upload.UploadOptions;
import com.alibaba.sdk.android.media.upload.UploadTask;
import com.alibaba.sdk.android.media.utils.FailReason;
import com.alibaba.sdk.android.media.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaService {

    private final Context context;

    public MediaService(Context context) {
        this.context = context;
    }

    /**
     * Stores a copy of the file, named by the options' alias or else the file's own name.
     * Returns the task id; the listener is called later on the main looper.
     */
    public String upload(File file, String namespace, UploadOptions options,
                         UploadListener listener) {
        String name = options != null && options.getAliases() != null
                ? options.getAliases() : file.getName();
        try {
            return store(new FileInputStream(file), namespace, name, listener);
        } catch (IOException e) {
            report(listener, null, e);
            return StringUtils.getUUID();
        }
    }

    /**
     * Stores the bytes, named by the options' alias or else the given name.
     */
    public String upload(byte[] data, String name, String namespace, UploadOptions options,
                         UploadListener listener) {
        String target = options != null && options.getAliases() != null
                ? options.getAliases() : name;
        return store(new ByteArrayInputStream(data), namespace, target, listener);
    }

    private String store(InputStream in, String namespace, String name, UploadListener listener) {
        String taskId = StringUtils.getUUID();
        File target = new File(new File(new File(context.getFilesDir(), "media"), namespace), name);
        try {
            try {
                File dir = target.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("cannot create " + dir);
                }
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            report(listener, Uri.fromFile(target).toString(), null);
        } catch (IOException e) {
            report(listener, null, e);
        }
        return taskId;
    }

    private void report(final UploadListener listener, final String url, final IOException error) {
        if (listener == null) {
            return;
        }
        final UploadTask task = new UploadTask(url == null ? null : new UploadTask.Result(url));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onUploadComplete(task);
                } else {
                    listener.onUploadFailed(task, new FailReason(error.getMessage()));
                }
            }
        });
    }
}
