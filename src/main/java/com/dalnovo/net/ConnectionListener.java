/*
 * Callback pair for network up and down, called from ConnectionChangeReceiver.onReceive.
 */
package com.dalnovo.net;

public interface ConnectionListener {
    void onChangedConnect();

    void onChangedDisConnect();
}
