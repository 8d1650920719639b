package com.dalnovo.model;

import com.dalnovo.db.tools.LyDBParams;
import com.dalnovo.model.em.MessageSendType;

/**
 * A chat message (text, picture or a socket control frame). The annotated fields, with time and
 * messageType of MessageModel, are the columns of the failed-message table.
 */
public class ChatMessageModel extends MessageModel {
    // row id of the table only; no getter, so it is never part of the JSON
    @LyDBParams(name = "_id", isNotNull = true, isPrimaryKey = true, isAutoincrement = true)
    private int rowId;
    @LyDBParams(name = "id")
    private String id;
    @LyDBParams(name = "type")
    private String type;
    @LyDBParams(name = "data")
    private String data;
    @LyDBParams(name = "msg_from")
    private String from;
    @LyDBParams(name = "msg_to")
    private String to;
    @LyDBParams(name = "sendStatu")
    private MessageSendType sendStatu;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public MessageSendType getSendStatu() {
        return sendStatu;
    }

    public void setSendStatu(MessageSendType sendStatu) {
        this.sendStatu = sendStatu;
    }

    @Override
    public String toString() {
        return "ChatMessageModel{id=" + id + ", type=" + type + ", data=" + data + ", from=" + from + ", to=" + to
                + ", time=" + time + ", messageType=" + messageType + ", sendStatu=" + sendStatu + "}";
    }
}
