/*
 * Feeds a ListView with help entries, one row of text each, and reuses row views through a
 * ViewHolder stored as the view's tag. setDatas swaps in a new list and redraws it. getView labels
 * each row with the entry's name, or with its title when the name is null.
 */
package com.dalnovo.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnovo.model.QADataModle;
import com.dalnovo.tool.ResUtil;

import java.util.List;

public class QAListadapter extends BaseAdapter {

    private List<QADataModle> datas;
    private LayoutInflater inflate;
    private Context context;

    public List<QADataModle> getDatas() {
        return datas;
    }

    public void setDatas(List<QADataModle> datas) {
        this.datas = datas;
        notifyDataSetChanged();
    }

    public QAListadapter(Activity activity, List<QADataModle> datas) {
        inflate = LayoutInflater.from(activity);
        this.context = activity;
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
        // The row index doubles as the item id, so an id stays tied to an entry only while the
        // list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        if (convertView == null) {
            // A new row view is inflated only when the ListView has none to reuse, and its holder
            // is stored on it as the tag.
            convertView = inflate.inflate(ResUtil.getLayoutId(context, "item_lv_help"), null);
            vh = new ViewHolder();
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        QADataModle qa = (QADataModle) getItem(position);
        // The views are looked up again on every call, so a reused holder always points at the
        // current row's views.
        vh.tv = (TextView) convertView.findViewById(ResUtil.getId(context, "tv_issuename"));
        vh.view = convertView.findViewById(ResUtil.getId(context, "view"));
        // 最后一项隐藏分隔线
        if (position == datas.size() - 1) {
            vh.view.setVisibility(View.GONE);
        } else {
            vh.view.setVisibility(View.VISIBLE);
        }


        if (qa.getName() != null) {
            vh.tv.setText(qa.getName());
        } else {
            vh.tv.setText(qa.getTitle());
        }


        return convertView;
    }

    class ViewHolder {
        TextView tv;
        View view;
    }
}
