/*
 * Finds four views of a question row by resource name (title, success, reply and iv) and exposes
 * them as public fields; it sets no content itself, whoever creates it fills them.
 */
package com.dalnovo.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalnovo.tool.ResUtil;

/**
 * Row of item_rv_question.
 */
public class QuestionViewHolder extends RecyclerView.ViewHolder {
    public TextView title;
    public TextView success;
    public TextView reply;
    public View iv;

    public QuestionViewHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(ResUtil.getId(itemView.getContext(), "tv_question_title"));
        success = (TextView) itemView.findViewById(ResUtil.getId(itemView.getContext(), "tv_question_success"));
        reply = (TextView) itemView.findViewById(ResUtil.getId(itemView.getContext(), "tv_question_reply"));
        iv = itemView.findViewById(ResUtil.getId(itemView.getContext(), "iv"));
    }
}
