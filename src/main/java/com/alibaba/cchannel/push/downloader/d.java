/*
 * Dispatches downloads: a(g) wraps each task in an e on a cached thread pool, and that e picks
 * executor b or c, taken from the config or built by a() when unset. It also keeps a
 * hashCode-to-key table and one ReentrantLock per key string.
 */
package com.alibaba.cchannel.push.downloader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public final class d {

    private ExecutorService d;

    final a_2 a;

    Executor b;
    Executor c;

    private final Map<Integer, String> e = Collections.synchronizedMap(new HashMap<Integer, String>());
    /**
     * Weak keys let a lock vanish once no caller holds its key string; only c(String) touches it,
     * under this object's lock.
     */
    private final Map<String, ReentrantLock> f = new WeakHashMap<>();

    d(a_2 config) {
        this.a = config;
        this.b = config.b;
        this.c = config.c;
        this.d = Executors.newCachedThreadPool();
    }

    final Executor a() {
        return b_2
                .a(a.d, a.e);
    }

    /**
     * Looks up by hashCode, so two keys with equal hash codes share one slot and the last b() call
     * wins.
     */
    final String a(String key) {
        int hash = key.hashCode();
        return e.get(hash);
    }

    final void a(g task) {
        this.d.execute(new e(this, task));
    }

    final void b(String key) {
        int hash = key.hashCode();
        e.put(hash, key);
    }

    /**
     * Synchronized so that two threads asking for the same key at once get one shared lock rather
     * than two.
     */
    final synchronized ReentrantLock c(String key) {
        ReentrantLock locker = f.get(key);

        if (locker == null) {
            locker = new ReentrantLock();
            f.put(key, locker);
        }

        return locker;
    }
}
