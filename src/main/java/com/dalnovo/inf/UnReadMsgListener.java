/*
 * Receives the new unread message count.
 */
package com.dalnovo.inf;

public interface UnReadMsgListener {
    void updateMsgNum(int num);
}
