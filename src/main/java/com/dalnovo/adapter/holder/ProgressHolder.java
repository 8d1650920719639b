/*
 * Finds, by resource name, the views of one timeline entry and exposes them as public fields for
 * whoever binds the row: theme, title and time, the user's text and time, the reply text and time,
 * plus three views that can be shown or hidden. It sets no content itself.
 */
package com.dalnovo.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalnovo.tool.ResUtil;

/**
 * One ticket of the progress timeline (item_myticket_progress): the question, the user's words and the answer.
 */
public class ProgressHolder extends RecyclerView.ViewHolder {
    public TextView theme;
    public TextView title;
    public TextView timeMain;
    public TextView textUser;
    public TextView timeUser;
    public TextView textReply;
    public TextView timeReply;
    public View lineMain;
    public View lineReply;
    public View lineDotGray;

    public ProgressHolder(View itemView) {
        super(itemView);
        theme = (TextView) find("tv_progress_theme");
        title = (TextView) find("tv_progress_title");
        timeMain = (TextView) find("tv_progress_time");
        textUser = (TextView) find("tv_progress_user");
        timeUser = (TextView) find("tv_progress_user_time");
        textReply = (TextView) find("tv_progress_reply");
        timeReply = (TextView) find("tv_progress_reply_time");
        lineMain = find("ll_progress_main");
        lineReply = find("ll_progress_reply");
        lineDotGray = find("v_progress_dot");
    }

    private View find(String name) {
        return itemView.findViewById(ResUtil.getId(itemView.getContext(), name));
    }
}
