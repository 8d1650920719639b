/*
 * Lists a ticket's progress entries and then one closing row, which is either the agree/refuse bar
 * or an evaluation row depending on showEvaluate. Each progress row shows the entry's detail, its
 * creation time, and the first two flow entries: the user's message and an optional reply. The
 * closing rows read mainData, so it must be assigned before they are created or bound. One
 * View.OnClickListener handles every click and tells them apart by view tag: the ProgressBean for
 * a progress row, and the strings "viewAgree" or "viewRefuse" for the bar.
 */
package com.dalnovo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnovo.adapter.holder.ProgressEvaluateHolder;
import com.dalnovo.adapter.holder.ProgressHolder;
import com.dalnovo.adapter.holder.ProgressSubmitHolder;
import com.dalnovo.model.TicketDetialFirstModle;
import com.dalnovo.tool.ResUtil;
import com.dalnovo.utils.Logd;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the progress rows of a ticket, followed by one closing row.
 *
 */
public class TicketProgressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<TicketDetialFirstModle.DataBean.ProgressBean> mList = new ArrayList<>();
    private View.OnClickListener mListener;
    public TicketDetialFirstModle mainData;
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_END = 1;
    private static final int TYPE_EVALUATE = 2;
    /**
     * Both drawable ids are resolved once here. backLine is the dot with a connecting line, used
     * when a reply exists; backNoLine is the plain dot used when there is none.
     */
    int backLine = 0;
    int backNoLine = 0;
    /**
     * Read only in getItemViewType, so after changing it the adapter must be notified before the
     * closing row changes type.
     */
    public boolean showEvaluate = false;

    public TicketProgressAdapter(Context context, List<TicketDetialFirstModle.DataBean.ProgressBean> list, View.OnClickListener listener) {
        this.mContext = context;
        this.mList = list;
        this.mListener = listener;
        backLine = ResUtil.getDrawableId(context, "iong_dot_gray_line_9");
        backNoLine = ResUtil.getDrawableId(context, "iong_dot_gray_blank");
    }

    @Override
    public int getItemCount() {
        // No entries means no rows at all, not even the closing row. Otherwise three entries give
        // four rows: positions 0 to 2 are progress rows and position 3 is the closing row.
        if (mList == null || mList.size() == 0) {
            return 0;
        }

        return mList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);
        if (position == mList.size()) {
            if (showEvaluate) {
                return TYPE_EVALUATE;
            } else {
                return TYPE_END;
            }
        }
        return TYPE_NORMAL;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ProgressSubmitHolder) {
            ProgressSubmitHolder mHolder = (ProgressSubmitHolder) holder;
            // Status 0 or 1 hides the bar's main view; any other status shows it. This
            // dereferences mainData, which must already be set.
            int status = mainData.getData().getStatus();
            if (status == 1 || status == 0) {
                mHolder.viewMain.setVisibility(View.GONE);
            } else {
                mHolder.viewMain.setVisibility(View.VISIBLE);
            }

            mHolder.viewAgree.setOnClickListener(mListener);
            mHolder.viewAgree.setTag("viewAgree");
            mHolder.viewRefuse.setOnClickListener(mListener);
            mHolder.viewRefuse.setTag("viewRefuse");
        }else if (holder instanceof ProgressHolder){


            TicketDetialFirstModle.DataBean.ProgressBean data = mList.get(position);
            ProgressHolder mHolder = (ProgressHolder)holder;

            // A new formatter is built on each bind and uses the device's default time zone and
            // locale.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            // Only the first entry gets the "first" heading; every later entry gets the "again"
            // heading.
            if (position == 0) {
                mHolder.theme.setText(ResUtil.getStringId(mContext, "ilong_ticket_progress_first"));
            } else {
                mHolder.theme.setText(ResUtil.getStringId(mContext, "ilong_ticket_progress_again"));
            }

            // Reset to visible because a recycled holder may have hidden it for an earlier entry
            // that had no reply.
            mHolder.lineReply.setVisibility(View.VISIBLE);

            mHolder.title.setText(data.getDetail());
            // Times are in seconds
            String time = data.getCreate_time();
            // parseLong throws NumberFormatException on a null or non-numeric string. The seconds
            // are multiplied by 1000 because format expects milliseconds.
            mHolder.timeMain.setText(format.format(Long.parseLong(time) * 1000));

            mHolder.lineMain.setOnClickListener(mListener);
            // The tag carries the whole ProgressBean, so the shared listener can tell which entry
            // was tapped.
            mHolder.lineMain.setTag(data);
            // First flow entry is the user's message
            TicketDetialFirstModle.DataBean.ProgressBean.FlowBean flowUser = data.getFlow().get(0);
            Logd.e("flowUser", "flowUser: " + flowUser.toString());
            mHolder.textUser.setText(flowUser.getResponse());
            time = flowUser.getTime();
            mHolder.timeUser.setText(format.format(Long.parseLong(time) * 1000));
            // Optional second flow entry is the reply
            TicketDetialFirstModle.DataBean.ProgressBean.FlowBean flowReply = null;
            if (data.getFlow().size() > 1)
                flowReply = data.getFlow().get(1);
            if (flowReply == null) {
                mHolder.lineReply.setVisibility(View.GONE);
                // The background is set in both branches, so a recycled holder never keeps the dot
                // style of its previous entry.
                mHolder.lineDotGray.setBackgroundResource(backNoLine);
            }
            else {
                mHolder.lineDotGray.setBackgroundResource(backLine);
                mHolder.textReply.setText(flowReply.getResponse());
                time = flowReply.getTime();
                mHolder.timeReply.setText(format.format(Long.parseLong(time) * 1000));
            }
        }else if (holder instanceof ProgressEvaluateHolder) {
            ProgressEvaluateHolder ph = (ProgressEvaluateHolder) holder;
            // The evaluation holder receives mainData both when it is created and again on each
            // bind.
            ph.checkData(mainData);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        // TYPE_END creates the agree/refuse bar holder, which the bind step recognises as
        // ProgressSubmitHolder.
        if (viewType == TYPE_END) {
            View view = LayoutInflater.from(mContext).inflate(ResUtil.getLayoutId(mContext, "item_myticket_progress_bar"), parent, false);
            holder = new ProgressSubmitHolder(view);
        } else if (viewType == TYPE_NORMAL) {
            View view = LayoutInflater.from(mContext).inflate(ResUtil.getLayoutId(mContext, "item_myticket_progress"), parent, false);
            holder = new ProgressHolder(view);
        } else if (viewType == TYPE_EVALUATE) {
            View view = LayoutInflater.from(mContext).inflate(ResUtil.getLayoutId(mContext, "ilong_ticket_evaluate"), parent, false);
            holder = new ProgressEvaluateHolder(view, mainData);
        }

        return holder;
    }

}
