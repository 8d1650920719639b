/*
 * Feeds a ListView with the user's tickets, one row each with category text, creation time, status
 * text and a separator. getView reuses row views through a ViewHolder tag and formats the creation
 * timestamp. It colours the status text by comparing the ticket's status with the three status
 * codes defined in MyTicketDetialFragment. setDatas swaps in a new list and redraws it.
 */
package com.dalnovo.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnovo.fragment.MyTicketDetialFragment;
import com.dalnovo.model.ReqMyTicketModle;
import com.dalnovo.tool.ResUtil;

import java.text.SimpleDateFormat;
import java.util.List;

public class TicketAdapter extends BaseAdapter {

    private List<ReqMyTicketModle.DataBean.ListBean> datas;
    private LayoutInflater inflate;
    private Context activity;

    public List<ReqMyTicketModle.DataBean.ListBean> getDatas() {
        return datas;
    }

    public void setDatas(List<ReqMyTicketModle.DataBean.ListBean> datas) {
        this.datas = datas;
        notifyDataSetChanged();
    }

    public TicketAdapter(Activity activity, List<ReqMyTicketModle.DataBean.ListBean> datas) {
        this.activity = activity;
        inflate = LayoutInflater.from(activity);
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        if (convertView == null) {
            convertView = inflate.inflate(ResUtil.getLayoutId(activity, "item_lv_ticket"), null);
            vh = new ViewHolder();
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }


        // The views are looked up on every call, reused rows included, rather than kept from the
        // first lookup.
        vh.tv_ticket = (TextView) convertView.findViewById(ResUtil.getId(activity, "tv_ticket"));
        vh.tv_time = (TextView) convertView.findViewById(ResUtil.getId(activity, "tv_time"));
        vh.tv_dealResult = (TextView) convertView.findViewById(ResUtil.getId(activity, "tv_dealResult"));
        vh.view = convertView.findViewById(ResUtil.getId(activity, "view"));
        vh.tv_ticket.setText(datas.get(position).getQuest_class_lv2_text());
        // 创建时间为秒级时间戳
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String createTime = datas.get(position).getCreate_time();
        // The text is parsed and multiplied by 1000 to get milliseconds, so "1500000000" becomes
        // 1500000000000; text that is not a number throws NumberFormatException.
        String timeString = format.format(Long.parseLong(createTime) * 1000);
        vh.tv_time.setText(timeString);
        vh.tv_dealResult.setText(datas.get(position).getStatus_text());
        // 最后一项隐藏分隔线
        if (position == datas.size() - 1) {
            vh.view.setVisibility(View.GONE);
        } else {
            vh.view.setVisibility(View.VISIBLE);
        }
        // The status is compared with equals against STATUE_CODE_NOTDEAL, STATUE_CODE_DEALING and
        // STATUE_CODE_FINISHED in turn, and the first match picks a colour resource by name.
        if (datas.get(position).getStatus().equals(MyTicketDetialFragment.STATUE_CODE_NOTDEAL)) {

            vh.tv_dealResult.setTextColor(activity.getResources().getColor(ResUtil.getColorId(activity, "colorNotDeal")));
        } else if (datas.get(position).getStatus().equals(MyTicketDetialFragment.STATUE_CODE_DEALING)) {
            vh.tv_dealResult.setTextColor(activity.getResources().getColor(ResUtil.getColorId(activity, "colorIsDealing")));
        } else if (datas.get(position).getStatus().equals(MyTicketDetialFragment.STATUE_CODE_FINISHED)) {
            vh.tv_dealResult.setTextColor(activity.getResources().getColor(ResUtil.getColorId(activity, "colorFinish")));
        }
        // A status that matches none of the three codes leaves the text colour as the view already
        // had it.
        return convertView;
    }

    class ViewHolder {
        TextView tv_ticket;
        TextView tv_time;
        TextView tv_dealResult;
        View view;

        @Override
        public String toString() {

            return "ViewHolder [tv_ticket=" + tv_ticket + ", tv_time="
                    + tv_time + ", tv_dealResult=" + tv_dealResult + "]";
        }

    }

}
