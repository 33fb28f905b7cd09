// Stand-in for the vendor push SDK's SQLite task store: keeps h tasks as (id, class name, data)
// rows and rebuilds them through their (String id, String data) constructor.
package com.alibaba.cchannel.kernel.persistence.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alibaba.cchannel.kernel.a.h;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public final class a {

    static final String TABLE = "offline_task";

    private final DBOpenHelper helper;

    public a(DBOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * Adds the task, replacing a stored one with the same id.
     */
    public final void a(h task) {
        ContentValues values = new ContentValues();
        values.put("id", task.b());
        values.put("type", task.getClass().getName());
        values.put("data", task.c());
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * All stored tasks in the order they were added; rows whose class cannot be rebuilt are
     * skipped.
     */
    public final List<h> a() {
        List<h> tasks = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().query(TABLE,
                new String[]{"id", "type", "data"}, null, null, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                try {
                    Class<? extends h> type = Class.forName(cursor.getString(1), true,
                            h.class.getClassLoader()).asSubclass(h.class);
                    Constructor<? extends h> constructor =
                            type.getDeclaredConstructor(String.class, String.class);
                    constructor.setAccessible(true);
                    tasks.add(constructor.newInstance(cursor.getString(0), cursor.getString(2)));
                } catch (ReflectiveOperationException | ClassCastException e) {
                    Log.e("CCP", "cannot rebuild task " + cursor.getString(0), e);
                }
            }
        } finally {
            cursor.close();
        }
        return tasks;
    }

    public final void a(String id) {
        helper.getWritableDatabase().delete(TABLE, "id = ?", new String[]{id});
    }
}
