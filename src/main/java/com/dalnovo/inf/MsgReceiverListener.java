/*
 * Receives message updates as an Object and identifies itself by a key.
 */
package com.dalnovo.inf;

public interface MsgReceiverListener {
    void onMsgReceived(Object object);

    String getKey();
}
