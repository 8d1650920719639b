package com.dalnovo.inf;

/**
 * A chat entry that can be highlighted (only the newest one keeps its light).
 */
public interface Lighthouse {
    void setLight(boolean light);
}
