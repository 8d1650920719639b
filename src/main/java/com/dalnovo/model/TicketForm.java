/*
 * Pairs a ticket form field's definition (id, type, must flag, label, remark) with what the user
 * entered: typed text, chosen images and a position index. The first five are set from the form
 * answer; the other three start unset and are filled in on the client.
 */
package com.dalnovo.model;

import java.util.List;

/**
 * A field of the ticket form (/Ticket/form) and what the user entered in it.
 */
public class TicketForm {
    private String id;
    private String type;
    /**
     * A string, not a boolean, so callers compare its text instead of testing it as true or false.
     */
    private String must;
    private String label;
    private String remark;
    // local state
    private String inputStr;
    /**
     * Starts null; nothing here creates the list, so callers must set one before adding to it.
     */
    private List<String> imgList;
    /**
     * Defaults to 0, so an unset index looks the same as the first position.
     */
    private int index;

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

    public String getMust() {
        return must;
    }

    public void setMust(String must) {
        this.must = must;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getInputStr() {
        return inputStr;
    }

    public void setInputStr(String inputStr) {
        this.inputStr = inputStr;
    }

    public List<String> getImgList() {
        return imgList;
    }

    public void setImgList(List<String> imgList) {
        this.imgList = imgList;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
