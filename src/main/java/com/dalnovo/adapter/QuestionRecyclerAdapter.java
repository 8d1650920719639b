/*
 * Binds ticket detail records into question rows of a RecyclerView. Each row shows the first
 * progress entry's detail, the score and the id taken from the record's data.
 */
package com.dalnovo.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dalnovo.adapter.holder.QuestionViewHolder;
import com.dalnovo.model.TicketDetialFirstModle;
import com.dalnovo.tool.ResUtil;

import java.util.ArrayList;
import java.util.List;

public class QuestionRecyclerAdapter extends RecyclerView.Adapter<QuestionViewHolder> {
    private Context activity;
    /**
     * The empty list is replaced by the constructor's list, which may be null, and getItemCount
     * then reports zero.
     */
    private List<TicketDetialFirstModle> data = new ArrayList<TicketDetialFirstModle>();


    public QuestionRecyclerAdapter(Activity activity, List<TicketDetialFirstModle> mList) {
        this.activity = activity;
        data = mList;
    }

    @Override
    public void onBindViewHolder(QuestionViewHolder holder, int position) {

        // Reads index 0 of the progress list, so every record needs at least one progress entry.
        holder.title.setText(data.get(position).getData().getProgress().get(0).getDetail());
        holder.success.setText(data.get(position).getData().getScore());
        holder.reply.setText(data.get(position).getData().getId());
        holder.iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public QuestionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // Inflating with a null root means the row gets no layout parameters from a parent.
        View view = View.inflate(activity, ResUtil.getLayoutId(activity, "item_rv_question"), null);


        return new QuestionViewHolder(view);
    }


    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }
}
