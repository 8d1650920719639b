/*
 * Writes and reads rows of the chat_message table through the database that LyDBManager hands out,
 * so LyDBManager.initLyDB must have been called first. saveChatMessage flattens a ChatMessageModel
 * into column values and stores the two enums by name. query reverses that mapping, turning the
 * names back into enum constants, and orders the rows by time. Deletion builds its where clause
 * from a pair of matching column and value arrays.
 */
package com.dalnovo.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.dalnovo.db.LyCsDbHelper;
import com.dalnovo.db.op.LyDBManager;
import com.dalnovo.model.ChatMessageModel;
import com.dalnovo.model.em.MessageFromType;
import com.dalnovo.model.em.MessageSendType;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores chat messages that failed to send (table chat_message, see ChatMessageModel's @LyDBParams).
 */
public class ChatMessageDao {

    /**
     * The _id column is left unset so the table assigns it. Enums are stored by name() so that
     * query can restore them with valueOf.
     */
    public void saveChatMessage(ChatMessageModel model) {
        ContentValues values = new ContentValues();
        values.put("id", model.getId());
        values.put("type", model.getType());
        values.put("data", model.getData());
        values.put("msg_from", model.getFrom());
        values.put("msg_to", model.getTo());
        values.put("time", model.getTime());
        values.put("messageType", model.getMessageType() == null ? null : model.getMessageType().name());
        values.put("sendStatu", model.getSendStatu() == null ? null : model.getSendStatu().name());
        LyDBManager.getDatabase().insert(LyCsDbHelper.TABLE_CHAT_MESSAGE, null, values);
    }

    /**
     * Deletes the rows whose columns equal the values, e.g. ({"time"}, {"1500000"}).
     */
    public int delChatMessage(String[] columns, String[] values) {
        // For columns {"time","data"} the loop builds time=? and data=?; values must hold the
        // matching arguments in the same order and count.
        StringBuilder where = new StringBuilder();
        for (String column : columns) {
            where.append(where.length() == 0 ? "" : " and ").append(column).append("=?");
        }
        return LyDBManager.getDatabase().delete(LyCsDbHelper.TABLE_CHAT_MESSAGE, where.toString(), values);
    }

    public List<ChatMessageModel> getAllMessage() {
        return query(null, null);
    }

    public List<ChatMessageModel> getChatMessages(String id, String data) {
        return query("id=? and data=?", new String[]{id, data});
    }

    private List<ChatMessageModel> query(String selection, String[] args) {
        List<ChatMessageModel> list = new ArrayList<>();
        // Passing null for the columns selects every column, and the rows come back in ascending
        // time order.
        Cursor c = LyDBManager.getDatabase().query(LyCsDbHelper.TABLE_CHAT_MESSAGE, null, selection, args, null, null, "time");
        try {
            while (c.moveToNext()) {
                ChatMessageModel model = new ChatMessageModel();
                model.setId(c.getString(c.getColumnIndexOrThrow("id")));
                model.setType(c.getString(c.getColumnIndexOrThrow("type")));
                model.setData(c.getString(c.getColumnIndexOrThrow("data")));
                model.setFrom(c.getString(c.getColumnIndexOrThrow("msg_from")));
                model.setTo(c.getString(c.getColumnIndexOrThrow("msg_to")));
                model.setTime(c.getLong(c.getColumnIndexOrThrow("time")));
                String messageType = c.getString(c.getColumnIndexOrThrow("messageType"));
                // valueOf throws IllegalArgumentException if a stored name no longer matches a
                // constant of the enum.
                model.setMessageType(messageType == null ? null : MessageFromType.valueOf(messageType));
                String sendStatu = c.getString(c.getColumnIndexOrThrow("sendStatu"));
                model.setSendStatu(sendStatu == null ? null : MessageSendType.valueOf(sendStatu));
                list.add(model);
            }
        } finally {
            // The cursor is closed even when a column lookup or valueOf throws.
            c.close();
        }
        return list;
    }
}
