/*
 * Plain bean for the chat history answer: a string code and msg, plus a list of DataBean rows
 * whose content, sender, type and creation time are all kept as strings. Nothing here checks or
 * converts values, so every field stays null until its setter runs.
 */
package com.dalnovo.model;

import java.util.List;

/**
 * Answer of /Chat/getHistory.
 */
public class ReqMeeageHistiryModel {
    private String code;
    private String msg;
    /**
     * Null when the answer carries no list, so callers must check it before iterating.
     */
    private List<DataBean> data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public static class DataBean {
        private String content;
        private String from;
        private String type;
        /**
         * Kept as the raw string it arrived as; no date parsing happens here.
         */
        private String create_time;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getCreate_time() {
            return create_time;
        }

        public void setCreate_time(String create_time) {
            this.create_time = create_time;
        }
    }
}
