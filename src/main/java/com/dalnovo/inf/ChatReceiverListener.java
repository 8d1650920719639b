/*
 * Receives pushed chat messages, chat state updates that carry FAQ and history flags, and requests
 * to refresh history.
 */
package com.dalnovo.inf;

import com.dalnovo.model.ChatMessageModel;
import com.dalnovo.model.StatuModel;

public interface ChatReceiverListener {
    void pushHandlerMessage(ChatMessageModel message);

    void pushChatStatus(boolean showFqa, boolean getHistory, StatuModel statuModel);

    void refreshHistory();
}
