/*
 * Shows a list of strings as image thumbnails loaded with Glide. An entry that contains none of
 * the recognised path or URL prefixes is drawn as an add-image icon without a delete button. Taps
 * on a thumbnail or its delete icon pass that entry's string to the OnItemClickLitener, but only
 * while isClickable is true. addData inserts new entries before the last one, which keeps a
 * trailing placeholder at the end. The list is held by reference and changed in place.
 */
package com.dalnovo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dalnovo.tool.ResUtil;

import java.util.List;

public class TicketImgRecyclerAdapter extends RecyclerView.Adapter<TicketImgRecyclerAdapter.ViewHolder> {
    private Context context;
    private List<String> data;
    private LayoutInflater inflate;
    private OnItemClickLitener listener;
    /**
     * When false, taps on the image and the delete icon are both ignored.
     */
    private boolean isClickable = true;
    private boolean showDelImg;

    public TicketImgRecyclerAdapter(Context context, List<String> data, boolean showDelImg) {
        this.context = context;
        this.inflate = LayoutInflater.from(context);
        this.data = data;
        this.showDelImg = showDelImg;
    }

    public List<String> getData() {
        return data;
    }

    public void setData(List<String> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = inflate.inflate(ResUtil.getLayoutId(context, "item_rv_ticket_img"), null);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        String imgUrl = data.get(position);
        // Both click listeners are created once in the holder constructor, so they read the entry
        // from this field to report the one currently bound.
        viewHolder.uri = imgUrl;
        // The delete icon is only made visible here; the placeholder branch below is the only
        // place that hides it.
        if(showDelImg) {
            viewHolder.delImg.setVisibility(View.VISIBLE);
        }

        // The check uses contains, not startsWith, so "/storage/emulated/0/a.jpg" loads as a file
        // while "type_flag" falls through to the add-image icon.
        if (imgUrl.contains("content://") || imgUrl.contains("http://") || imgUrl.contains("https://") || imgUrl.contains("file://") || imgUrl.contains("/storage")) {
            Glide.with(context).load(imgUrl).into(viewHolder.imageView);
        }else {
            // Not an image path: show the "add image" placeholder without a delete button
            viewHolder.delImg.setVisibility(View.GONE);
            Glide.with(context).load(ResUtil.getDrawableId(context, "icon_add_img")).fitCenter().into(viewHolder.imageView);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public interface OnItemClickLitener {
        void onImageClick(String imgPath);
        void onTextClick(String imgPath);
        void onDelCick(String imgPath);
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        ImageView imageView;
        String uri;
        ImageView delImg;

        public View getView() {
            return imageView;
        }

        public ViewHolder(View itemView) {
            super(itemView);

            imageView = ((ImageView) itemView.findViewById(ResUtil.getId(context, "iv")));
            delImg = itemView.findViewById(ResUtil.getId(context, "iv_delimg"));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isClickable) {
                        // The listener is called with no null check, so setOnItemClickLitener must
                        // be called before any tap while clickable.
                        listener.onImageClick(uri);
                    }
                }
            });

            delImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isClickable) {
                        listener.onDelCick(uri);
                    }
                }
            });
        }
    }

    public void setOnItemClickLitener(OnItemClickLitener listener) {
        this.listener = listener;
    }

    public void addData(String url) {
        // The list must already hold at least one entry: [a, flag] plus b gives [a, b, flag]. On
        // an empty list the insert index is -1 and add throws IndexOutOfBoundsException.
        if (data != null) {
            // Insert before the trailing placeholder item
            data.add(data.size()-1, url);
            notifyDataSetChanged();
        }
    }

    public void removeData(int location) {
        if (data != null) {
            // The entry is removed by index, so it can also remove the trailing placeholder; an
            // index out of range throws IndexOutOfBoundsException.
            data.remove(location);
            notifyDataSetChanged();
        }
    }

    public void setItemClickable(boolean clickable) {
        this.isClickable = clickable;
    }
}
