/*
 * Shows one FqaModel as a title and a nested list. Each bind builds a new list adapter from the
 * model's entries, its lit flag and its no-questions flag, and hands it the item and reply click
 * handlers.
 */
package com.dalnovo.adapter.holder;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnovo.adapter.FqaListAdapter;
import com.dalnovo.inf.FqaItemOnclick;
import com.dalnovo.inf.ReplyOnclick;
import com.dalnovo.model.FqaModel;
import com.dalnovo.tool.ResUtil;

/**
 * The welcome text and the offered questions; only the newest (lit) card keeps its rows clickable.
 */
public class FqaHolder extends BaseHolder {
    private Context context;
    private TextView tvTitle;
    private RecyclerView rvList;
    private FqaItemOnclick fqaItemOnclick;
    private ReplyOnclick replyOnclick;

    public FqaHolder(int layoutId, ViewGroup parent, int viewType, FqaItemOnclick fqaItemOnclick) {
        super(layoutId, parent);
        this.fqaItemOnclick = fqaItemOnclick;
        context = parent.getContext();
        tvTitle = (TextView) itemView.findViewById(ResUtil.getId(context, "ilong_chat_fqa_title"));
        rvList = (RecyclerView) itemView.findViewById(ResUtil.getId(context, "ilong_chat_fqa_list"));
        rvList.setLayoutManager(new LinearLayoutManager(context));
        // With nested scrolling off, the inner list does not scroll by itself inside the outer
        // chat list.
        rvList.setNestedScrollingEnabled(false);
    }

    public void setReplyOnclickListener(ReplyOnclick replyOnclick) {
        this.replyOnclick = replyOnclick;
    }

    @Override
    public void refreshData(Object data, int position) {
        FqaModel fqa = (FqaModel) data;
        tvTitle.setText(fqa.getTitle());
        // replyOnclick is read here at bind time, so setReplyOnclickListener has to be called
        // before refreshData for the adapter to get it.
        rvList.setAdapter(new FqaListAdapter(fqa.getFqaDatas(), context, fqa.hasLight(), fqa.isNoFaqs(),
                fqaItemOnclick, replyOnclick));
    }
}
