package com.dalnovo.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dalnovo.tool.ResUtil;

/**
 * Closing row of the progress list (item_myticket_progress_bar): "solved" (ll_notDeal_nice) or
 * "not solved" (ll_notDeal_bad, asks again).
 */
public class ProgressSubmitHolder extends RecyclerView.ViewHolder {
    public View viewMain;
    public View viewAgree;
    public View viewRefuse;

    public ProgressSubmitHolder(View itemView) {
        super(itemView);
        viewMain = itemView.findViewById(ResUtil.getId(itemView.getContext(), "ll_progress_bar"));
        viewAgree = itemView.findViewById(ResUtil.getId(itemView.getContext(), "ll_notDeal_nice"));
        viewRefuse = itemView.findViewById(ResUtil.getId(itemView.getContext(), "ll_notDeal_bad"));
    }
}
