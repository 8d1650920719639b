/*
 * Draws a numbered list of FQA titles, or the same fixed prompt on every row, and passes taps to
 * the FqaItemOnclick or ReplyOnclick given to the constructor. haslight and isNoFaqs are fixed
 * when the adapter is built. A list built unlit is drawn grey and its rows drop their click
 * listener.
 */
package com.dalnovo.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnovo.inf.FqaItemOnclick;
import com.dalnovo.inf.ReplyOnclick;
import com.dalnovo.model.StatuModel;
import com.dalnovo.tool.ResUtil;

import java.util.ArrayList;

/**
 * Lists FQA titles, or a single hand-off-to-human prompt when isNoFaqs is set.
 */
public class FqaListAdapter extends RecyclerView.Adapter<FqaListAdapter.FaqListHolder> {

    private ArrayList<StatuModel.Fqa> datas;
    private Context context;

    private boolean haslight = false;

    private boolean isNoFaqs = false;

    private FqaItemOnclick fqaItemOnclick;

    private ReplyOnclick replyOnclick;

    public FqaListAdapter(ArrayList<StatuModel.Fqa> datas, Context context, Boolean haslight, Boolean isNoFaqs, FqaItemOnclick fqaItemOnclick, ReplyOnclick replyOnclick) {
        this.datas = datas;
        this.context = context;
        this.fqaItemOnclick = fqaItemOnclick;
        this.haslight = haslight;
        this.isNoFaqs = isNoFaqs;
        this.replyOnclick = replyOnclick;
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    @Override
    public void onBindViewHolder(FaqListHolder viewholder, int position) {
        if (!haslight) {
            int colorId = ResUtil.getColorId(context, "ilong_customer_gary");
            int color = context.getResources().getColor(colorId);
            viewholder.tvContent.setTextColor(color);
            // setFlags replaces all paint flags, so every flag other than anti-aliasing is
            // cleared.
            viewholder.tvContent.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            // Removing the listener that FaqListHolder installs makes the row ignore taps.
            viewholder.tvContent.setOnClickListener(null);
        }
        if (isNoFaqs) {
            // Every row shows the same prompt, so the row count still comes from datas, and one
            // entry gives one prompt.
            viewholder.tvContent.setText(ResUtil.getStringId(context, "im_nofaqstohumanCustomer"));
        } else {
            // For position 0 and the title "Billing", the text is "  1、 Billing     ": numbering
            // starts at one and the title is padded on both sides.
            viewholder.tvContent.setText("  " + (position + 1) + "、 " + datas.get(position).getTitle() + "     ");
        }


    }

    @Override
    public FaqListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int itemViewId = ResUtil.getLayoutId(context, "ilong_chat_fqa_item");
        View itemView = LayoutInflater.from(context).inflate(itemViewId, null);
        return new FaqListHolder(itemView);

    }

    public class FaqListHolder extends RecyclerView.ViewHolder {
        private TextView tvContent;


        public FaqListHolder(View itemView) {
            super(itemView);
            tvContent = (TextView) itemView.findViewById(ResUtil.getId(itemView.getContext(), "ilong_chat_fqa_content"));
            // The listener is set once per holder here, and only binding an unlit list removes it.
            tvContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All rows are redrawn before the tap is passed on.
                    notifyDataSetChanged();

                    if (isNoFaqs) {
                        // In prompt mode the tap goes to replySolve with false and "0" instead of
                        // to an FQA item.
                        replyOnclick.replySolve(false, "0");
                    } else {
                        // getPosition gives the holder's current row, which is used both to look
                        // up the item and as the index passed on.
                        fqaItemOnclick.fqaOnclick(datas.get(getPosition()), getPosition());
                    }


                }
            });
        }
    }

}
