/*
 * Binds the three QA answers to one shape: an int code and a list of QADataModle entries.
 */
package com.dalnovo.model;

import java.util.List;

/**
 * Answer of /QA/QAClassList, /QA/QAList and /QA/QASearch.
 */
public class ReqQADataModle {
    private int code;
    private List<QADataModle> data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public List<QADataModle> getData() {
        return data;
    }

    public void setData(List<QADataModle> data) {
        this.data = data;
    }
}
