/*
 * JSON response shape for the configuration call: a code plus a data object that holds a list of
 * rating reasons and a set of chat texts. The field and accessor names follow the response keys,
 * including the upper-case IM and text keys. Renaming a property can therefore stop fastjson from
 * filling it.
 */
package com.dalnovo.model;

import java.util.List;

/**
 * Answer of /Config/getConfig: the rating reasons and the chat texts.
 */
public class ReqFeedbackModel {
    /**
     * Held as a String, so a success check must compare text such as "200" rather than a number.
     */
    private String code;
    private DataBean data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Nested under data in the response; fastjson leaves either part null if its key is missing.
     */
    public static class DataBean {
        private List<Feedback> feedback;
        private IMBean IM;

        public List<Feedback> getFeedback() {
            return feedback;
        }

        public void setFeedback(List<Feedback> feedback) {
            this.feedback = feedback;
        }

        public IMBean getIM() {
            return IM;
        }

        public void setIM(IMBean IM) {
            this.IM = IM;
        }

        /**
         * One rating reason: its id and its display name.
         */
        public static class Feedback {
            private String id;
            private String name;

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }
        }

        /**
         * Chat texts keyed by upper-case names. The getters and setters keep that same case so the
         * JSON keys map onto them.
         */
        public static class IMBean {
            private String END_HINT;
            private String FAQ_WELCOME;
            private String NO_MATCH;
            private String END_ASK;
            private String MESSAGE;

            public String getEND_HINT() {
                return END_HINT;
            }

            public void setEND_HINT(String END_HINT) {
                this.END_HINT = END_HINT;
            }

            public String getFAQ_WELCOME() {
                return FAQ_WELCOME;
            }

            public void setFAQ_WELCOME(String FAQ_WELCOME) {
                this.FAQ_WELCOME = FAQ_WELCOME;
            }

            public String getNO_MATCH() {
                return NO_MATCH;
            }

            public void setNO_MATCH(String NO_MATCH) {
                this.NO_MATCH = NO_MATCH;
            }

            public String getEND_ASK() {
                return END_ASK;
            }

            public void setEND_ASK(String END_ASK) {
                this.END_ASK = END_ASK;
            }

            public String getMESSAGE() {
                return MESSAGE;
            }

            public void setMESSAGE(String MESSAGE) {
                this.MESSAGE = MESSAGE;
            }

            @Override
            public String toString() {
                // Prints all five texts, showing any unset ones as null.
                return "IMBean{END_HINT=" + END_HINT + ", FAQ_WELCOME=" + FAQ_WELCOME + ", NO_MATCH=" + NO_MATCH
                        + ", END_ASK=" + END_ASK + ", MESSAGE=" + MESSAGE + "}";
            }
        }
    }
}
