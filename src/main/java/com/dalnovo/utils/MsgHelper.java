/*
 * Keeps the unread count in a shared singleton and pushes it to every registered badge receiver,
 * then to the game's UnReadMsgListener when CSSDK has one.
 */
package com.dalnovo.utils;

import com.dalnovo.CSSDK;
import com.dalnovo.inf.MsgReceiverListener;
import com.dalnovo.inf.UnReadMsgListener;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unread chat message count, handed to the screens' badges and to the game's UnReadMsgListener.
 * Call it on the main thread.
 */
public class MsgHelper {
    private static MsgHelper instance;

    public int msgNumb = 0;
    /**
     * Keyed by getKey, so adding a receiver under an existing key replaces the old one but keeps
     * its first place in the notify order.
     */
    private final Map<String, MsgReceiverListener> receivers = new LinkedHashMap<>();

    public static synchronized MsgHelper getInstance() {
        if (instance == null) {
            instance = new MsgHelper();
        }
        return instance;
    }

    public void addMsgReceiver(MsgReceiverListener receiver) {
        receivers.put(receiver.getKey(), receiver);
    }

    public void addMsgNumb() {
        msgNumb++;
        notifyFragment();
    }

    /**
     * Resets without notifying; call notifyFragment afterwards if the badges should show zero.
     */
    public void clearMsgNumb() {
        msgNumb = 0;
    }

    public void notifyFragment() {
        for (MsgReceiverListener receiver : receivers.values()) {
            receiver.onMsgReceived(msgNumb);
        }
        UnReadMsgListener listener = CSSDK.getUnReadMsgListener();
        if (listener != null) {
            listener.updateMsgNum(msgNumb);
        }
    }
}
