/*
 * Each call to initView builds a new TicketImgRecyclerAdapter over the form's picture list and
 * lays it out four to a row. It routes the adapter's taps: the add tile starts an image picker,
 * and a delete mark drops that picture and reports the change.
 */
package com.dalnovo.view;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.dalnovo.adapter.TicketDetialRecyclerAdapter;
import com.dalnovo.adapter.TicketImgRecyclerAdapter;
import com.dalnovo.fragment.TicketDetialFragment;
import com.dalnovo.model.TicketForm;

import java.util.List;

/**
 * The pictures of a ticket form field, ending with the "add" tile. The tile opens the picker through
 * TicketDetialFragment with the field's index as request code; the delete mark removes a picture.
 */
public class RecyclerViewImg extends RecyclerView {

    public RecyclerViewImg(Context context) {
        super(context);
    }

    public RecyclerViewImg(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initView(final TicketForm form, final TicketDetialFragment.OnImgChanged onImgChanged) {
        // A layout manager that is already set, from XML or an earlier call, is kept, so initView
        // can be called again to rebind.
        if (getLayoutManager() == null) {
            setLayoutManager(new GridLayoutManager(getContext(), 4));
        }
        final List<String> list = form.getImgList();
        final TicketImgRecyclerAdapter adapter = new TicketImgRecyclerAdapter(getContext(), list, true);
        adapter.setOnItemClickLitener(new TicketImgRecyclerAdapter.OnItemClickLitener() {
            @Override
            public void onImageClick(String imgPath) {
                // Only the add tile reacts; taps on real pictures do nothing here.
                // TicketDetialFragment.instance must be set, and the picker's result comes back to
                // that fragment's onActivityResult with this request code.
                if (TicketDetialRecyclerAdapter.TYPE_FLAG.equals(imgPath)) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    TicketDetialFragment.instance.startActivityForResult(intent, form.getIndex());
                }
            }

            @Override
            public void onTextClick(String imgPath) {
            }

            @Override
            public void onDelCick(String imgPath) {
                // The position is found in the form's list by path, so with duplicate paths the
                // first one is removed. A path that is not found changes nothing and does not call
                // onImgChanged.
                int index = list.indexOf(imgPath);
                if (index >= 0) {
                    adapter.removeData(index);
                    onImgChanged.onChanged();
                }
            }
        });
        setAdapter(adapter);
    }
}
