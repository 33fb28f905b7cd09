/*
 * Runs one replayed task with the push client, then drops it under f's lock b: an h by its b() key
 * from store d, any other task from list c. A throw skips removal and is only logged, so the task
 * stays for the next replay.
 */
package com.alibaba.cchannel.kernel.a;

import android.util.Log;

import com.alibaba.cpush.client.a_2;

final class g implements Runnable {

    final f c;

    final e a;
    final a_2 b;

    g(f manager, e task, a_2 pushClient) {
        this.c = manager;
        this.a = task;
        this.b = pushClient;
    }

    @Override
    public final void run() {
        try {
            a.a(b);

            synchronized (c.b) {
                if (a instanceof h) {
                    h pTask = (h) a;
                    c.d.a(pTask.b());
                } else {
                    c.c.remove(a);
                }
            }
        } catch (Throwable th) {
            Log.e("CCP", "ex", th);
        }
    }
}
