/*
 * A chat list entry that holds a title, the FAQ questions to offer and a noFaqs flag. It takes
 * part in Lighthouse highlighting and starts out lit.
 */
package com.dalnovo.model;

import com.dalnovo.inf.Lighthouse;

import java.util.ArrayList;

/**
 * The FAQ card of the chat: a welcome title and the offered questions.
 */
public class FqaModel extends MessageModel implements Lighthouse {
    private String title;
    /**
     * May be null until it is set; nothing in this class gives it a default.
     */
    private ArrayList<StatuModel.Fqa> fqaDatas;
    private boolean noFaqs;
    /**
     * Starts as true, so a new card stays highlighted until setLight(false) is called.
     */
    private boolean light = true;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<StatuModel.Fqa> getFqaDatas() {
        return fqaDatas;
    }

    public void setFqaDatas(ArrayList<StatuModel.Fqa> fqaDatas) {
        this.fqaDatas = fqaDatas;
    }

    public boolean isNoFaqs() {
        return noFaqs;
    }

    public void setNoFaqs(boolean noFaqs) {
        this.noFaqs = noFaqs;
    }

    public boolean hasLight() {
        return light;
    }

    @Override
    public void setLight(boolean light) {
        this.light = light;
    }
}
