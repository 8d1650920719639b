/*
 * Creates and versions the SQLite file behind the failed-message store. The table's column
 * definitions are built when the table is created, by reflecting over the annotated fields of
 * ChatMessageModel and joining them with commas.
 */
package com.dalnovo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.dalnovo.db.tools.AnnationHelper;
import com.dalnovo.model.ChatMessageModel;

/**
 * The SDK's database: one table of chat messages that failed to send, whose columns come from the
 * @LyDBParams fields of ChatMessageModel.
 */
public class LyCsDbHelper extends SQLiteOpenHelper {
    public static final String TABLE_CHAT_MESSAGE = "chat_message";
    private static final String DB_NAME = "ly_cs.db";
    private static final int DB_VERSION = 1;

    public LyCsDbHelper(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + TABLE_CHAT_MESSAGE + " ("
                + TextUtils.join(",", AnnationHelper.dealWithParam(ChatMessageModel.class)) + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and every stored message before recreating it, so no
        // rows are carried over.
        db.execSQL("drop table if exists " + TABLE_CHAT_MESSAGE);
        onCreate(db);
    }
}
