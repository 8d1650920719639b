/*
 * Binds one ChatMessageModel into a chat row: a time stamp, either the text or a picture loaded
 * with Glide, and sending or failed markers taken from the message's send status. Taps on the
 * picture and on the failed marker go to the listener set by setItemChildOnclickListener, if any.
 */
package com.dalnovo.adapter.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalnovo.inf.ChatItemChildOnclickListener;
import com.dalnovo.model.ChatMessageModel;
import com.dalnovo.model.em.MessageSendType;
import com.dalnovo.tool.ResUtil;

import java.text.SimpleDateFormat;

/**
 * A text or picture message of the user (ilong_chat_right) or of the agent (ilong_chat_left).
 */
public class ChatHolder extends BaseHolder {
    private Context context;
    private TextView tvTime;
    private TextView tvContent;
    private ImageView ivImg;
    private View vSending;
    private View vFail;
    private ChatItemChildOnclickListener listener;

    public ChatHolder(Context context, int layoutId, ViewGroup parent, int viewType) {
        super(layoutId, parent);
        this.context = context;
        tvTime = (TextView) itemView.findViewById(ResUtil.getId(context, "ilong_chat_time"));
        tvContent = (TextView) itemView.findViewById(ResUtil.getId(context, "ilong_chat_content"));
        ivImg = (ImageView) itemView.findViewById(ResUtil.getId(context, "ilong_chat_img"));
        vSending = itemView.findViewById(ResUtil.getId(context, "ilong_chat_sending"));
        vFail = itemView.findViewById(ResUtil.getId(context, "ilong_chat_fail"));
    }

    public void setItemChildOnclickListener(ChatItemChildOnclickListener listener) {
        this.listener = listener;
    }

    @Override
    public void refreshData(Object data, final int position) {
        final ChatMessageModel msg = (ChatMessageModel) data;
        // Formatted as year-month-day hour:minute in the default time zone; seconds are dropped.
        tvTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(msg.getTime()));
        // Only the type "image" shows a picture; any other type, null included, shows getData() as
        // text.
        if ("image".equals(msg.getType())) {
            tvContent.setVisibility(View.GONE);
            ivImg.setVisibility(View.VISIBLE);
            String url = msg.getData();
            // Uploaded pictures come back protocol-relative ("//host/upload/x.jpg").
            if (url.startsWith("//")) {
                url = "http:" + url;
            }
            Glide.with(context).load(url).into(ivImg);
        } else {
            ivImg.setVisibility(View.GONE);
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(msg.getData());
        }
        // A status is one value, so at most one marker shows; any status other than SENDING or
        // FAIL hides both.
        vSending.setVisibility(msg.getSendStatu() == MessageSendType.SENDING ? View.VISIBLE : View.GONE);
        vFail.setVisibility(msg.getSendStatu() == MessageSendType.FAIL ? View.VISIBLE : View.GONE);
        // Set again on every bind so the handlers capture this row's message and position;
        // listener is read at click time, so setting it after binding still takes effect.
        ivImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.chatImageOnClik(v, msg);
                }
            }
        });
        vFail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.sendFailOnclick(v, position, msg);
                }
            }
        });
    }
}
