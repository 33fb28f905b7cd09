// Stand-in for the vendor push SDK's download task: fetches the URL a_4 into the config's cache
// unless the file is already there.
package com.alibaba.cchannel.push.downloader;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class g implements Runnable {

    final String a_4;
    private final a_2 config;

    public g(a_2 config, String url) {
        this.config = config;
        this.a_4 = url;
    }

    @Override
    public void run() {
        File target = config.g.a(a_4);
        if (target.exists()) {
            return;
        }
        File part = new File(target.getPath() + ".part");
        try {
            target.getParentFile().mkdirs();
            URLConnection connection = new URL(a_4).openConnection();
            try {
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
            if (!part.renameTo(target)) {
                throw new IOException("cannot move " + part + " to " + target);
            }
        } catch (IOException e) {
            part.delete();
            Log.e("CCP", "download failed: " + a_4, e);
        }
    }
}
