/*
 * Maps the ticket progress answer: data holds the ticket id, an int status, a score string and a
 * list of ProgressBean entries. Each entry has its own serial, detail, creation time and a flow
 * list of FlowBean steps. FlowBean is the only class here with a toString; it writes the step back
 * as JSON through fastjson.
 */
package com.dalnovo.model;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * Answer of /Ticket/progress: a ticket and its follow-ups.
 */
public class TicketDetialFirstModle {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private String id;
        /**
         * An int here, while the list and view models keep status as a string; a missing key
         * leaves it at 0.
         */
        private int status;
        /**
         * Kept as a string, so an empty or missing score is not turned into a number.
         */
        private String score;
        private List<ProgressBean> progress;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getScore() {
            return score;
        }

        public void setScore(String score) {
            this.score = score;
        }

        public List<ProgressBean> getProgress() {
            return progress;
        }

        public void setProgress(List<ProgressBean> progress) {
            this.progress = progress;
        }

        public static class ProgressBean {
            private String serial;
            private String detail;
            private String create_time;
            /**
             * Steps are read by position, so on a list holding a single step, asking for index 1
             * throws IndexOutOfBoundsException.
             */
            private List<FlowBean> flow;

            public String getSerial() {
                return serial;
            }

            public void setSerial(String serial) {
                this.serial = serial;
            }

            public String getDetail() {
                return detail;
            }

            public void setDetail(String detail) {
                this.detail = detail;
            }

            public String getCreate_time() {
                return create_time;
            }

            public void setCreate_time(String create_time) {
                this.create_time = create_time;
            }

            public List<FlowBean> getFlow() {
                return flow;
            }

            public void setFlow(List<FlowBean> flow) {
                this.flow = flow;
            }

            /**
             * One step of a ticket: flow[0] is the user's words, flow[1] the answer.
             */
            public static class FlowBean {
                private String response;
                /**
                 * Kept as the raw string from the answer; nothing here parses it.
                 */
                private String time;

                public String getResponse() {
                    return response;
                }

                public void setResponse(String response) {
                    this.response = response;
                }

                public String getTime() {
                    return time;
                }

                public void setTime(String time) {
                    this.time = time;
                }

                @Override
                public String toString() {
                    // fastjson leaves out null properties by default, so a step with response "ok"
                    // and no time is written as {"response":"ok"}.
                    return JSON.toJSONString(this);
                }
            }
        }
    }
}
