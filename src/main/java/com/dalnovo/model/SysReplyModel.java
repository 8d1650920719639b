package com.dalnovo.model;

import com.dalnovo.inf.Lighthouse;

/**
 * A system answer in the chat: the content of a FAQ (/QA/QA data) or the no-match text.
 */
public class SysReplyModel extends MessageModel implements Lighthouse {
    private String content;
    private String fqaId;
    private boolean noFaqs;
    private boolean light = true;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFqaId() {
        return fqaId;
    }

    public void setFqaId(String fqaId) {
        this.fqaId = fqaId;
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
