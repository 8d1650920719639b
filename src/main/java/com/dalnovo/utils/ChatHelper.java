/*
 * Relays chat events from the socket side to the single registered ChatReceiverListener by posting
 * each call to the main looper. The receiver is read when the posted task runs, not when the event
 * is pushed, so events that arrive while no receiver is set are dropped.
 */
package com.dalnovo.utils;

import android.os.Handler;
import android.os.Looper;

import com.dalnovo.inf.ChatReceiverListener;
import com.dalnovo.model.ChatMessageModel;
import com.dalnovo.model.StatuModel;

/**
 * Hands the chat socket's messages and status to the chat screen, always on the main thread.
 */
public class ChatHelper {
    private static ChatHelper instance;

    /**
     * Holds one receiver at a time; adding another replaces the previous one.
     */
    private ChatReceiverListener receiver;

    public static synchronized ChatHelper getInstance() {
        if (instance == null) {
            instance = new ChatHelper();
        }
        return instance;
    }

    public void addChatReceiver(ChatReceiverListener receiver) {
        this.receiver = receiver;
    }

    public void pushHandlerMessage(final ChatMessageModel message) {
        post(new Runnable() {
            @Override
            public void run() {
                receiver.pushHandlerMessage(message);
            }
        });
    }

    public void pushChatStatus(final boolean showFqa, final boolean getHistory, final StatuModel statuModel) {
        post(new Runnable() {
            @Override
            public void run() {
                receiver.pushChatStatus(showFqa, getHistory, statuModel);
            }
        });
    }

    public void refreshHistory() {
        post(new Runnable() {
            @Override
            public void run() {
                receiver.refreshHistory();
            }
        });
    }

    /**
     * The null check runs on the main thread at delivery time, so if the receiver was set to null
     * in between, the event is lost.
     */
    private void post(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (receiver != null) {
                    runnable.run();
                }
            }
        });
    }
}
