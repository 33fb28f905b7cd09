// Stand-in for the vendor push SDK's executor factory: a fixed pool of daemon threads.
package com.alibaba.cchannel.push.downloader;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class b_2 {

    private b_2() {
    }

    static Executor a(int threadCount, final int priority) {
        return Executors.newFixedThreadPool(threadCount, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "cchannel-download");
                thread.setDaemon(true);
                thread.setPriority(priority);
                return thread;
            }
        });
    }
}
