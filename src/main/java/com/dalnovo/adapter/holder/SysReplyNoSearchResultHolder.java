/*
 * Shows the server's text for a search that found nothing, falling back to the
 * im_nofaqstohumanCustomer string when that text is null or empty. A hand-over button is visible
 * and enabled only while the model is lit and calls replySolve(false, "0").
 */
package com.dalnovo.adapter.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnovo.inf.ReplyOnclick;
import com.dalnovo.model.SysReplyModel;
import com.dalnovo.tool.ResUtil;

/**
 * No question matched (or there are none): the server's text and, while lit, a hand-over to an agent.
 */
public class SysReplyNoSearchResultHolder extends BaseHolder {
    private TextView tvContent;
    private View tvHuman;
    private ReplyOnclick replyOnclick;

    public SysReplyNoSearchResultHolder(int layoutId, ViewGroup parent, int viewType) {
        super(layoutId, parent);
        tvContent = (TextView) itemView.findViewById(ResUtil.getId(parent.getContext(), "ilong_chat_noresult_content"));
        tvHuman = itemView.findViewById(ResUtil.getId(parent.getContext(), "ilong_chat_noresult_human"));
        // Set once here; replyOnclick is read at click time, so setReplyOnclickListener may come
        // after construction.
        tvHuman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the fixed id "0"; this row does not read the model's fqa id.
                replyOnclick.replySolve(false, "0");
            }
        });
    }

    public void setReplyOnclickListener(ReplyOnclick replyOnclick) {
        this.replyOnclick = replyOnclick;
    }

    @Override
    public void refreshData(Object data, int position) {
        SysReplyModel reply = (SysReplyModel) data;
        String content = reply.getContent();
        if (content == null || content.isEmpty()) {
            tvContent.setText(ResUtil.getStringId(itemView.getContext(), "im_nofaqstohumanCustomer"));
        } else {
            tvContent.setText(content);
        }
        tvHuman.setVisibility(reply.hasLight() ? View.VISIBLE : View.GONE);
        tvHuman.setEnabled(reply.hasLight());
    }
}
