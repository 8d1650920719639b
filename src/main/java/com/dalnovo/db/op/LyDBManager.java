package com.dalnovo.db.op;

import android.database.sqlite.SQLiteDatabase;

import com.dalnovo.db.LyCsDbHelper;

/**
 * Keeps the SDK's database helper for the DAOs.
 */
public class LyDBManager {
    private static LyCsDbHelper dbHelper;

    public static void initLyDB(LyCsDbHelper helper) {
        dbHelper = helper;
    }

    public static SQLiteDatabase getDatabase() {
        return dbHelper.getWritableDatabase();
    }
}
