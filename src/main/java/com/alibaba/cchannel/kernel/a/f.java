/*
 * Keeps pending offline tasks and replays them through a Handler. Adding a task hands an h to the
 * store d and puts any other e in the in-memory list c, both under lock b. Replay copies c under
 * that lock, appends whatever d.a() returns, and posts one g per task; each g runs its task and
 * then removes it from the same place under b. A task added after the copy waits for the next
 * replay.
 */
package com.alibaba.cchannel.kernel.a;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alibaba.cchannel.kernel.persistence.sqlite.DBOpenHelper;
import com.alibaba.cchannel.utils.DynamicLibLoaderUtils;
import com.alibaba.cpush.client.a_2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class f {

    com.alibaba.cchannel.kernel.persistence.sqlite.a d;
    private com.alibaba.cchannel.kernel.persistence.a e;

    List<e> c = new ArrayList<>();

    private final Context a;

    Object b = new Object();

    public f(Context context) {
        this.a = context;
        // The database file is cpush_data.db, in a "database" folder under the cache path that
        // DynamicLibLoaderUtils returns.
        DBOpenHelper dbOpenHelper
                = new DBOpenHelper(context, DynamicLibLoaderUtils.getCachePath(context).getAbsolutePath()
                + File.separator + "database" + File.separator + "cpush_data.db");
        d = new com.alibaba.cchannel.kernel.persistence.sqlite.a(dbOpenHelper);
        e = new com.alibaba.cchannel.kernel.persistence.a(context);
        Log.i("CCP", "init sqlite db success");
    }

    public final f a(e task) {
        Log.i("CCP", "OfflineTaskManager: add task ...");
        synchronized (b) {
            if (task instanceof h) {
                d.a((h) task);
            } else {
                c.add(task);
            }
        }
        return this;
    }

    public final com.alibaba.cchannel.kernel.persistence.a a() {
        return e;
    }

    public final void a(a_2 config, Handler handler) {
        // Copies the list under b, the lock that adding and removing tasks hold.
        List<e> tasks;
        synchronized (b) {
            tasks = new ArrayList<>(c);
        }
        List<h> storedTasks = d.a();
        if (storedTasks != null && storedTasks.size() > 0) {
            tasks.addAll(storedTasks);
        }
        for (e task : tasks) {
            handler.post(new g(this, task, config));

        }
    }
}
