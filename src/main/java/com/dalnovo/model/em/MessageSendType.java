/*
 * Send states of a chat message: failed, sent, or still sending.
 */
package com.dalnovo.model.em;

public enum MessageSendType {
    FAIL, SUCEESS, SENDING
}
