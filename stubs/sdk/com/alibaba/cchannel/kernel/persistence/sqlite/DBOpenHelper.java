// Stand-in for the vendor push SDK's database helper: a SQLite database at the given absolute
// path, holding the offline task table.
package com.alibaba.cchannel.kernel.persistence.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class DBOpenHelper extends SQLiteOpenHelper {

    private static final int VERSION = 1;

    public DBOpenHelper(Context context, String path) {
        super(context, mkdirsFor(path), null, VERSION);
    }

    private static String mkdirsFor(String path) {
        File dir = new File(path).getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        return path;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + a.TABLE
                + " (id TEXT PRIMARY KEY, type TEXT NOT NULL, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
