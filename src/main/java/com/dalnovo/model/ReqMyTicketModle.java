/*
 * Models the ticket list answer as data.list of ListBean rows and lets a row be tested against
 * search keys. toString on the outer class renders the whole tree as JSON through fastjson, which
 * reads the getters, so nested rows appear with their fields.
 */
package com.dalnovo.model;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * Answer of /Ticket/lists.
 */
public class ReqMyTicketModle {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // fastjson leaves null properties out by default, so an instance with no data renders as
        // {}.
        return JSON.toJSONString(this);
    }

    public static class DataBean {
        private List<ListBean> list;

        public List<ListBean> getList() {
            return list;
        }

        public void setList(List<ListBean> list) {
            this.list = list;
        }

        public static class ListBean {
            private String serial;
            private String quest_class_lv2_text;
            private String create_time;
            private String status;
            private String status_text;

            /**
             * True when every key occurs in the question text or in the serial.
             */
            public boolean hasStr(String[] keys) {
                // An empty keys array returns true because the loop never runs; a null array
                // throws NullPointerException. Each key may match a different field, e.g. keys
                // {"net","A1"} pass when the text contains "net" and the serial contains "A1".
                for (String key : keys) {
                    // A null text counts as no match instead of throwing; contains is
                    // case-sensitive.
                    boolean inText = quest_class_lv2_text != null && quest_class_lv2_text.contains(key);
                    // Returns on the first key found in neither field; a null serial also counts
                    // as no match.
                    if (!inText && (serial == null || !serial.contains(key))) {
                        return false;
                    }
                }
                return true;
            }

            public String getSerial() {
                return serial;
            }

            public void setSerial(String serial) {
                this.serial = serial;
            }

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
        }
    }
}
