/*
 * Lists feedback options as rows of text the user can toggle, and keeps the ids of the chosen
 * ones. Binding sets each row's text and its selected state from seletedEva. A tap flips the
 * view's selected flag and adds or removes that option's id. getSeletedFeed hands the live id list
 * to the caller.
 */
package com.dalnovo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnovo.model.ReqFeedbackModel;
import com.dalnovo.tool.ResUtil;

import java.util.ArrayList;
import java.util.List;

public class EvaluateAdapter extends RecyclerView.Adapter<EvaluateAdapter.EvaluateViewHolder> {

    private Context context;
    private List<ReqFeedbackModel.DataBean.Feedback> datas;

    /**
     * Ids of the options currently chosen. This is the only record of the choices, since row views
     * are recycled.
     */
    private List<String> seletedEva = new ArrayList<>();

    public List<ReqFeedbackModel.DataBean.Feedback> getDatas() {
        return datas;
    }

    public void setDatas(List<ReqFeedbackModel.DataBean.Feedback> datas) {
        this.datas = datas;
    }

    public EvaluateAdapter(Context context, List<ReqFeedbackModel.DataBean.Feedback> datas) {
        this.context = context;
        this.datas = datas;
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    @Override
    public void onBindViewHolder(final EvaluateViewHolder viewHolder, final int position) {
        viewHolder.content_tv.setText(datas.get(position).getName());
        // A recycled row shows the state of the option it now holds, not of its last one.
        viewHolder.content_tv.setSelected(seletedEva.contains(datas.get(position).getId()));
        viewHolder.content_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's state is flipped first, and its new value decides whether the id is
                // added or removed.
                v.setSelected(!v.isSelected());
                try {
                    if (v.isSelected()) {//增加选择的项
                        seletedEva.add(datas.get(position).getId());
                    } else {
                        // remove(Object) drops the first entry equal to the id, which matches the
                        // single add made when the option was selected.
                        seletedEva.remove(datas.get(position).getId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    public List<String> getSeletedFeed() {
        // Returns the live list, so later taps keep changing what the caller holds.
        return seletedEva;
    }

    @Override
    public EvaluateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int mainViewID = ResUtil.getLayoutId(context, "ilong_evaluate_item");
        View mainView = LayoutInflater.from(context).inflate(mainViewID, null);
        return new EvaluateViewHolder(mainView);
    }

    public class EvaluateViewHolder extends RecyclerView.ViewHolder {
        private TextView content_tv;

        public EvaluateViewHolder(View itemView) {
            super(itemView);
            content_tv = (TextView) itemView.findViewById(ResUtil.getId(context, "ilong_evaluate_item_content"));

        }
    }

}
