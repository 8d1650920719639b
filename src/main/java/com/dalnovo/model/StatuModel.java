/*
 * WebSocketService.requestStatus parses this with fastjson and treats only code 200 as success,
 * passing anything else on as null. data carries the from and to ids, an inner data string and the
 * offered FAQ list as Fqa items. Fqa implements Serializable, so an ArrayList of them can go
 * through Java serialization.
 */
package com.dalnovo.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Answer of /Chat/status: the user's chat state, chat ids, chat ticket id and offered questions.
 */
public class StatuModel {
    private int code;
    /**
     * fastjson fills this only when the JSON has a statuType key, binding the constant from its
     * name, such as "CHATTING"; otherwise it stays null.
     */
    private StatuType statuType;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public StatuType getStatuType() {
        return statuType;
    }

    public void setStatuType(StatuType statuType) {
        this.statuType = statuType;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public enum StatuType {
        /**
         * Names must match incoming text exactly, including the spelling WAITTING.
         */
        FAQ, WAITTING, CHATTING, CLOSING, FEEDBACK
    }

    public static class DataBean {
        private String from;
        private String to;
        /**
         * A second, inner data string, separate from the outer data object that holds it.
         */
        private String data;
        /**
         * Declared as the concrete ArrayList type, so setList accepts only that type.
         */
        private ArrayList<Fqa> list;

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

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public ArrayList<Fqa> getList() {
            return list;
        }

        public void setList(ArrayList<Fqa> list) {
            this.list = list;
        }
    }

    public static class Fqa implements Serializable {
        private String id;
        private String title;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
