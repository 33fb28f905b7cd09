/*
 * Routes one download task: if the file that b.a.g maps its a_4 to already exists, the task goes
 * to executor c, otherwise to executor b, each built by b.a() on first use.
 */
package com.alibaba.cchannel.push.downloader;

final class e implements Runnable {

    final d b;
    final g a;

    e(d manager, g task) {
        this.b = manager;
        this.a = task;
    }

    @Override
    public final void run() {
        // 查找该文件有无本地存在
        boolean existLocalFile = b.a.g.a(a.a_4).exists();

        if (b.b == null) {
            b.b = b.a();
        }

        if (b.c == null) {
            b.c = b.a();
        }

        if (existLocalFile) {
            // 本地加载线程池
            b.c.execute(a);
        } else {
            // 网络加载线程池
            b.b.execute(a);
        }
    }
}
