/*
 * Serializable so that HelpLevelFragment can pass an ArrayList of these through Bundle arguments.
 * Whether name or title is filled depends on which kind of entry it is.
 */
package com.dalnovo.model;

import java.io.Serializable;

/**
 * A help category ({id,name}) or a question ({id,title}).
 */
public class QADataModle implements Serializable {
    private String id;
    private String name;
    private String title;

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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
