/*
 * Puts the text of a FqaRequestModel into the row's single TextView; refreshData casts its
 * argument, so it must receive a FqaRequestModel.
 */
package com.dalnovo.adapter.holder;

import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnovo.model.FqaRequestModel;
import com.dalnovo.tool.ResUtil;

/**
 * The question the user typed while no agent is connected (right side).
 */
public class FqaRequestHolder extends BaseHolder {
    private TextView tvContent;

    public FqaRequestHolder(int layoutId, ViewGroup parent, int viewType) {
        super(layoutId, parent);
        tvContent = (TextView) itemView.findViewById(ResUtil.getId(parent.getContext(), "ilong_chat_request_content"));
    }

    @Override
    public void refreshData(Object data, int position) {
        tvContent.setText(((FqaRequestModel) data).getData());
    }
}
