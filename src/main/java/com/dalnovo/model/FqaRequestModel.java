package com.dalnovo.model;

import com.dalnovo.model.em.MessageFromType;

/**
 * The user's question while in the FAQ state.
 */
public class FqaRequestModel extends MessageModel {
    private String data;

    /**
     * The time is in seconds; the caller turns it into ms.
     */
    public static FqaRequestModel creatRequest(String message, MessageFromType type) {
        FqaRequestModel model = new FqaRequestModel();
        model.setTime(System.currentTimeMillis() / 1000);
        model.setData(message);
        model.setMessageType(type);
        return model;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
