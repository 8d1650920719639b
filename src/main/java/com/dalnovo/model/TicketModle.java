package com.dalnovo.model;

import java.io.Serializable;

/**
 * A ticket question class ({id,pid,quest_id_text} of /Ticket/questList); isAdd marks a follow-up
 * of the ticket whose serial is pid.
 */
public class TicketModle implements Serializable {
    public boolean isAdd;
    private String id;
    private String pid;
    private String quest_id_text;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getQuest_id_text() {
        return quest_id_text;
    }

    public void setQuest_id_text(String quest_id_text) {
        this.quest_id_text = quest_id_text;
    }
}
