// Stand-in for the vendor push SDK's downloader config: the network (b) and local (c) executors,
// the thread count (d) and priority (e) of the default executor, and the file cache (g).
package com.alibaba.cchannel.push.downloader;

import android.content.Context;

import com.alibaba.cchannel.utils.DynamicLibLoaderUtils;

import java.io.File;
import java.util.concurrent.Executor;

public final class a_2 {

    public Executor b;
    public Executor c;
    public int d = 3;
    public int e = Thread.NORM_PRIORITY - 1;
    public FileCache g;

    public a_2(Context context) {
        this.g = new FileCache(new File(DynamicLibLoaderUtils.getCachePath(context), "download"));
    }
}
