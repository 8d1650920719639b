package com.dalnovo.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Base of the chat rows: inflates the row layout and binds the raw list entry in refreshData.
 */
public abstract class BaseHolder extends RecyclerView.ViewHolder {

    public BaseHolder(int layoutId, ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    public abstract void refreshData(Object data, int position);
}
