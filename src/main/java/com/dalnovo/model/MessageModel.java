/*
 * Base class for chat list entries. Its time and messageType fields are annotated as table
 * columns, and entries are ordered by time.
 */
package com.dalnovo.model;

import com.dalnovo.db.tools.LyDBParams;
import com.dalnovo.model.em.MessageFromType;

/**
 * Base of every chat list entry; entries sort by time (ms).
 */
public class MessageModel implements Comparable<MessageModel> {
    @LyDBParams(name = "time", isNotNull = true)
    public long time;
    @LyDBParams(name = "messageType")
    protected MessageFromType messageType;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public MessageFromType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageFromType messageType) {
        this.messageType = messageType;
    }

    @Override
    public int compareTo(MessageModel o) {
        // Long.compare avoids the overflow that a subtraction cast to int could hit when two times
        // are far apart.
        return Long.compare(time, o.time);
    }
}
