/*
 * Resends old messages, saves a failed message, and updates a message by its time and data.
 */
package com.dalnovo.inf;

import com.dalnovo.model.ChatMessageModel;

public interface IDealNotSendSuccessMessag {
    void reSendOldMsg();

    void saveErrorMsg(ChatMessageModel model);

    void updateErrorMsgState(String time, String data);
}
