/*
 * Binds a SysReplyModel: its content, plus a solved and unsolved bar that is shown and enabled
 * only while the model is lit. Either button calls replySolve with the model's fqa id, true for
 * solved and false for unsolved, through the listener set by setReplyOnclickListener.
 */
package com.dalnovo.adapter.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnovo.inf.ReplyOnclick;
import com.dalnovo.model.SysReplyModel;
import com.dalnovo.tool.ResUtil;

/**
 * The answer to an offered question, with "solved" / "not solved" while it is the lit answer.
 */
public class SysReplyHolder extends BaseHolder {
    private TextView tvContent;
    private View llDeal;
    private View tvSolve;
    private View tvUnsolve;
    private ReplyOnclick replyOnclick;

    public SysReplyHolder(int layoutId, ViewGroup parent, int viewType) {
        super(layoutId, parent);
        tvContent = (TextView) itemView.findViewById(ResUtil.getId(parent.getContext(), "ilong_chat_reply_content"));
        llDeal = itemView.findViewById(ResUtil.getId(parent.getContext(), "ilong_chat_reply_deal"));
        tvSolve = itemView.findViewById(ResUtil.getId(parent.getContext(), "ilong_chat_reply_solve"));
        tvUnsolve = itemView.findViewById(ResUtil.getId(parent.getContext(), "ilong_chat_reply_unsolve"));
    }

    public void setReplyOnclickListener(ReplyOnclick replyOnclick) {
        this.replyOnclick = replyOnclick;
    }

    @Override
    public void refreshData(Object data, int position) {
        final SysReplyModel reply = (SysReplyModel) data;
        tvContent.setText(reply.getContent());
        // Disabled views take no clicks, so only the lit reply can be answered even though both
        // listeners are set on every bind.
        boolean light = reply.hasLight();
        llDeal.setVisibility(light ? View.VISIBLE : View.GONE);
        tvSolve.setEnabled(light);
        tvUnsolve.setEnabled(light);
        // replyOnclick is read at click time, so it must be set before the first click arrives.
        tvSolve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replyOnclick.replySolve(true, reply.getFqaId());
            }
        });
        tvUnsolve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replyOnclick.replySolve(false, reply.getFqaId());
            }
        });
    }
}
