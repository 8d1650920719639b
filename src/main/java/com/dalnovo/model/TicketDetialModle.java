/*
 * Holds one ticket as shown in its detail view: class text, creation time, status code and text,
 * the form answers, contact, reply, picture list, score and feedback list. All values are loose
 * strings or string lists, with no checks or conversion. toString renders the whole bean with
 * fastjson.
 */
package com.dalnovo.model;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * The data of /Ticket/view; content is the JSON text of the form fields.
 */
public class TicketDetialModle {
    private String quest_class_lv2_text;
    private String create_time;
    private String status;
    private String status_text;
    /**
     * Reading individual fields needs a second JSON parse of this one string.
     */
    private String content;
    private String contact;
    private String response;
    /**
     * Null when the answer has no pictures; nothing here creates an empty list.
     */
    private List<String> pictures;
    private String score;
    /**
     * A list of strings, unlike the single reply string in response.
     */
    private List<String> feedback;

    public String getQuest_class_lv2_text() {
        return quest_class_lv2_text;
    }

    public void setQuest_class_lv2_text(String quest_class_lv2_text) {
        this.quest_class_lv2_text = quest_class_lv2_text;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus_text() {
        return status_text;
    }

    public void setStatus_text(String status_text) {
        this.status_text = status_text;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public List<String> getPictures() {
        return pictures;
    }

    public void setPictures(List<String> pictures) {
        this.pictures = pictures;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public List<String> getFeedback() {
        return feedback;
    }

    public void setFeedback(List<String> feedback) {
        this.feedback = feedback;
    }

    @Override
    public String toString() {
        // Because content is already JSON text, it appears inside this output as one escaped
        // string value, not as nested objects.
        return JSON.toJSONString(this);
    }
}
