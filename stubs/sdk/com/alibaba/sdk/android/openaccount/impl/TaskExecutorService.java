// Stand-in for the vendor sign-in SDK's executor service: background tasks on daemon threads, UI
// tasks on the main looper.
package com.alibaba.sdk.android.openaccount.impl;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class TaskExecutorService {

    private final ExecutorService background = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "openaccount-task");
            thread.setDaemon(true);
            return thread;
        }
    });

    public void postTask(Runnable task) {
        background.execute(task);
    }

    public void postUITask(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
