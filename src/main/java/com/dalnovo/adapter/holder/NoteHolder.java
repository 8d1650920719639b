/*
 * Puts getData() of a ChatMessageModel into the row's one TextView, with no time stamp, picture or
 * send status.
 */
package com.dalnovo.adapter.holder;

import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnovo.model.ChatMessageModel;
import com.dalnovo.tool.ResUtil;

/**
 * A centered status line of the conversation.
 */
public class NoteHolder extends BaseHolder {
    private TextView tvContent;

    public NoteHolder(int layoutId, ViewGroup parent, int viewType) {
        super(layoutId, parent);
        tvContent = (TextView) itemView.findViewById(ResUtil.getId(parent.getContext(), "ilong_chat_note_content"));
    }

    @Override
    public void refreshData(Object data, int position) {
        tvContent.setText(((ChatMessageModel) data).getData());
    }
}
