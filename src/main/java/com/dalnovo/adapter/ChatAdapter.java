/*
 * Shows a chat conversation in a RecyclerView, drawn from one mixed list of message objects.
 * getItemViewType turns each item's message type into its enum ordinal. onCreateViewHolder maps
 * that ordinal back to a layout and a holder, and wires in the click listeners given to the
 * constructor or to setFqaItemOnclick. Single messages are appended through addDatas, and batches
 * of older ones are prepended. Highlight state lives in the items that implement Lighthouse:
 * adding a new highlighted item, or calling clearLight, switches older highlights off before the
 * list is redrawn.
 */
package com.dalnovo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.dalnovo.adapter.holder.BaseHolder;
import com.dalnovo.adapter.holder.ChatHolder;
import com.dalnovo.adapter.holder.FqaHolder;
import com.dalnovo.adapter.holder.FqaRequestHolder;
import com.dalnovo.adapter.holder.NoteHolder;
import com.dalnovo.adapter.holder.SysReplyHolder;
import com.dalnovo.adapter.holder.SysReplyNoSearchResultHolder;
import com.dalnovo.inf.ChatItemChildOnclickListener;
import com.dalnovo.inf.FqaItemOnclick;
import com.dalnovo.inf.Lighthouse;
import com.dalnovo.inf.ReplyOnclick;
import com.dalnovo.model.ChatMessageModel;
import com.dalnovo.model.FqaModel;
import com.dalnovo.model.MessageModel;
import com.dalnovo.model.SysReplyModel;
import com.dalnovo.model.em.MessageFromType;
import com.dalnovo.model.em.MessageSendType;
import com.dalnovo.tool.ResUtil;
import com.dalnovo.utils.Logd;

import java.util.ArrayList;

public class ChatAdapter extends RecyclerView.Adapter<BaseHolder> {

    private static final String TAG = "ChatAdapter";
    private Context context;
    /**
     * Backing list for every row. Items of any type can be added, but getItemViewType casts each
     * one to MessageModel, so anything else fails when it is laid out.
     */
    private ArrayList<Object> datas;

    private ChatItemChildOnclickListener itemChildOnclickListener;
    private ReplyOnclick replyOnclick;
    /**
     * Read only when an FQA holder is created, so it must be set before such rows appear; holders
     * made earlier keep whatever value was here at that time.
     */
    private FqaItemOnclick fqaItemOnclick;

    public ChatAdapter(Context context, ChatItemChildOnclickListener itemChildOnclickListener, ReplyOnclick replyOnclick) {
        datas = new ArrayList<Object>();
        this.context = context;
        this.itemChildOnclickListener = itemChildOnclickListener;
        this.replyOnclick = replyOnclick;
    }

    public void setFqaItemOnclick(FqaItemOnclick fqaItemOnclick) {
        this.fqaItemOnclick = fqaItemOnclick;
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    @Override
    public void onBindViewHolder(BaseHolder viewHoler, int postion) {
        Object data = datas.get(postion);
        // Drawing is left to the holder chosen in onCreateViewHolder, which receives the raw item
        // and its index.
        viewHoler.refreshData(data, postion);
    }

    /**
     * 按消息类型创建对应的 ViewHolder
     */
    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Logd.e(TAG, "viewType: " + viewType);
        // Each branch picks a layout by resource name and a holder class. MYSELF and SERVICE share
        // ChatHolder and differ only in the right- or left-side layout.
        if (viewType == MessageFromType.MYSELF.ordinal()) {
            int viewid = ResUtil.getLayoutId(parent.getContext(), "ilong_chat_right");
            ChatHolder chatHolder = new ChatHolder(context, viewid, parent, viewType);
            chatHolder.setItemChildOnclickListener(itemChildOnclickListener);

            return chatHolder;
        } else if (viewType == MessageFromType.SERVICE.ordinal()) {
            int viewid = ResUtil.getLayoutId(parent.getContext(), "ilong_chat_left");
            ChatHolder chatHolder = new ChatHolder(context, viewid, parent, viewType);
            chatHolder.setItemChildOnclickListener(itemChildOnclickListener);

            return chatHolder;
        } else if (viewType == MessageFromType.FQA.ordinal()) {
            int viewid = ResUtil.getLayoutId(context, "ilong_chat_fqa");
            FqaHolder fqaHolder = new FqaHolder(viewid, parent, viewType, fqaItemOnclick);
            fqaHolder.setReplyOnclickListener(replyOnclick);
            return fqaHolder;
        } else if (viewType == MessageFromType.FQA_REPLY.ordinal()) {
            int viewid = ResUtil.getLayoutId(context, "ilong_chat_reply");
            SysReplyHolder sysReplyHolder = new SysReplyHolder(viewid, parent, viewType);
            sysReplyHolder.setReplyOnclickListener(replyOnclick);
            return sysReplyHolder;
        } else if (viewType == MessageFromType.FQA_REPLY_NORESULT.ordinal()) {
            int viewid = ResUtil.getLayoutId(context, "ilong_chat_reply_noresult");
            SysReplyNoSearchResultHolder sysReplyNoSearchResultHolder = new SysReplyNoSearchResultHolder(viewid, parent, viewType);
            sysReplyNoSearchResultHolder.setReplyOnclickListener(replyOnclick);
            return sysReplyNoSearchResultHolder;
        } else if (viewType == MessageFromType.REQUEST.ordinal()) {
            int viewid = ResUtil.getLayoutId(context, "ilong_chat_fqa_request");
            return new FqaRequestHolder(viewid, parent, viewType);
        } else if (viewType == MessageFromType.NOTE.ordinal()) {
            int viewid = ResUtil.getLayoutId(context, "ilong_chat_note");
            return new NoteHolder(viewid, parent, viewType);
        }
        // A view type with no branch above gets no holder.
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        MessageModel data = (MessageModel) datas.get(position);
        // This method and onCreateViewHolder both compare by ordinal, so the two stay matched if
        // the enum is reordered, but every constant needs a branch there.
        return data.getMessageType().ordinal();
    }

    /**
     * 追加一条消息显示
     *
     * @param data
     */
    public void addDatas(Object data) {

        System.out.println(String.valueOf(data));

        // A null item is ignored and only logged.
        if (data != null && datas != null) {
            // Lighthouse items can carry a highlight, so older highlights are switched off before
            // the new item is appended.
            if (data instanceof Lighthouse) {//有操作
                System.out.println("------------2");
                // A new FqaModel clears the highlight on every Lighthouse item, whatever its
                // class.
                if (data instanceof FqaModel) {
                    for (int i = 0; i < datas.size(); i++) {
                        if (datas.get(i) instanceof Lighthouse) {
                            ((Lighthouse) datas.get(i)).setLight(false);
                        }
                    }
                } else if (data instanceof SysReplyModel) {
                    // A new SysReplyModel clears the highlight only on earlier SysReplyModel items
                    // that still have it, and leaves other Lighthouse items lit.
                    for (int i = 0; i < datas.size(); i++) {
                        if (datas.get(i) instanceof SysReplyModel) {
                            if (((SysReplyModel) datas.get(i)).hasLight()) {
                                ((SysReplyModel) datas.get(i)).setLight(false);
                            }
                        }

                    }
                }
                datas.add(data);
                // Earlier rows may have changed, so the whole list is redrawn rather than
                // announcing one insertion.
                notifyDataSetChanged();
            } else {
                System.out.println("------------3");
                datas.add(data);
                // Only the new last row is announced: with five items before the add, the list
                // holds six and index 5 is inserted.
                notifyItemInserted(datas.size() - 1);
            }
        } else {
            System.out.println("------------1");

        }
    }

    public void addDatas(ArrayList<Object> data) {
        if (data != null && (datas != null) && data.size() != 0) {
            // The batch is inserted at index 0, so it goes above the current messages and keeps
            // its own order; a null or empty batch changes nothing.
            datas.addAll(0, data);
            notifyDataSetChanged();
        }
    }

    public ArrayList<Object> getDatas() {
        // Returns the live list, so changes made through it reach the screen only after the
        // adapter is notified.
        return datas;
    }

    public long stringToLong(String data) {
        try {
            // Returns -1 for null or non-numeric text, which cannot be told apart from the text
            // "-1".
            return Long.parseLong(data);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 改变发送状态
     *
     * @param position
     * @param type
     */
    public void upLoadStatu(int position, MessageSendType type) {
        // An index past the end is ignored. The item at a valid index must be a ChatMessageModel
        // or the cast fails.
        if (position >= datas.size()) {
            return;
        }
        ((ChatMessageModel) datas.get(position)).setSendStatu(type);
        Logd.i("position:" + position + " type:" + type.toString());
        // Only this row is rebound, so its holder can show the new send status.
        notifyItemChanged(position);
    }

    /**
     * 刷新时清除数据
     */
    public void clearData() {
        datas.clear();
        notifyDataSetChanged();
    }

    public void clearSendSucceesData() {
        ArrayList<Object> tempDatas = new ArrayList<Object>();
        if (datas != null) {
            for (int i = datas.size() - 1; i >= 0; i--) {
                if (datas.get(i) instanceof ChatMessageModel
                        && ((ChatMessageModel) datas.get(i)).getSendStatu().equals(MessageSendType.FAIL)) {
                    tempDatas.add(datas.get(i));
                }
            }
        }
    }

    public void deleteIndexData(int index) {
        // Removes the item without notifying the view; call deleteIndexView with the same index
        // afterwards so the RecyclerView drops the row. Indexes outside 0 to size-1 are ignored.
        if (datas.size() > index && index > -1) {
            datas.remove(index);
        }
    }

    /**
     * Only notifies the RecyclerView of the removal. It does not touch the list, which
     * deleteIndexData has already shortened, so the last index is the new size.
     */
    public void deleteIndexView(int index) {
        if (datas.size() >= index && index > -1) {
            notifyItemRemoved(index);

        }
    }

    public void clearLight() {
        // Switches off every Lighthouse highlight. The full redraw runs even when nothing was lit.
        if (datas != null) {
            for (int i = 0; i < datas.size(); i++) {
                if (datas.get(i) instanceof Lighthouse) {
                    ((Lighthouse) datas.get(i)).setLight(false);
                }
            }
        }
        notifyDataSetChanged();
    }

}
