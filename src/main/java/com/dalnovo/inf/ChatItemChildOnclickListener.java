/*
 * Callbacks for taps on a chat message's image and on its failed-send mark.
 */
package com.dalnovo.inf;

import android.view.View;

import com.dalnovo.model.ChatMessageModel;

public interface ChatItemChildOnclickListener {
    void chatImageOnClik(View view, ChatMessageModel data);

    void sendFailOnclick(View view, int position, ChatMessageModel data);
}
