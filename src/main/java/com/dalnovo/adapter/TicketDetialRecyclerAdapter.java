/*
 * Renders a ticket form as a list whose rows take one of four layouts, chosen by parsing each
 * TicketForm's type string as an int (1 single-line text, 2 multi-line text, 3 images, 4 time).
 * Text rows write their trimmed text back into the bound TicketForm and pass every edit to the
 * OnItemTextChangedLsitener given to the constructor. Image rows hand their form and this adapter
 * to RecyclerViewImg.initView. Image changes come back through onChanged, which notifies the same
 * listener and rebinds every row. Binding also makes sure each bound form has a non-null image
 * list that is never empty.
 */
package com.dalnovo.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnovo.adapter.holder.TicketHolder;
import com.dalnovo.fragment.TicketDetialFragment;
import com.dalnovo.model.TicketForm;
import com.dalnovo.tool.ResUtil;
import com.dalnovo.view.RecyclerViewImg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TicketDetialRecyclerAdapter extends RecyclerView.Adapter<TicketHolder>
        implements TicketDetialFragment.OnImgChanged {
    public static final String TAG = TicketDetialRecyclerAdapter.class.getSimpleName();
    /**
     * Entry put into an empty image list during binding. It contains none of the path prefixes
     * TicketImgRecyclerAdapter checks, so that adapter draws it as the add-image icon.
     */
    public static final String TYPE_FLAG = "type_flag";
    private LayoutInflater mLayoutInflater;
    private Activity activity;
    private List<TicketForm> formList;
    /**
     * These values must equal the numbers in TicketForm.getType(), because getItemViewType returns
     * the parsed type unchanged; a form of type "3" is drawn as an image row.
     */
    private static final int ITEM_TYPE_SINGLELINE = 1;
    private static final int ITEM_TYPE_MULTIPLY = 2;
    private static final int ITEM_TYPE_IMAGE = 3;
    private static final int ITEM_TYPE_TIME = 4;
    public Map<String, TicketImgRecyclerAdapter> imgData = new HashMap<>();
    /**
     * Called with no null check from every text watcher and from onChanged, so the listener passed
     * to the constructor must be non-null.
     */
    public OnItemTextChangedLsitener onTextChanged;

    public TicketDetialRecyclerAdapter(Activity activity, List<TicketForm> formList, OnItemTextChangedLsitener onTextChangedLsitener) {
        this.activity = activity;
        this.mLayoutInflater = LayoutInflater.from(activity);
        this.formList = formList;
        this.onTextChanged = onTextChangedLsitener;
    }

    public List<TicketForm> getData() {
        return formList;
    }

    /**
     * Keeps the caller's list by reference and writes typed text into its TicketForm objects, then
     * rebinds all rows.
     */
    public void setData(List<TicketForm> formList) {
        this.formList = formList;
        notifyDataSetChanged();
    }

    @Override
    public TicketHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TicketHolder holder = null;
        if (viewType == ITEM_TYPE_SINGLELINE)
            holder = new SingleViewHolder(mLayoutInflater.inflate(ResUtil.getLayoutId(activity, "item_lv_ticket_type_1"), parent, false));
        else if (viewType == ITEM_TYPE_MULTIPLY)
            holder = new MultiplyViewHolder(mLayoutInflater.inflate(ResUtil.getLayoutId(activity, "item_lv_ticket_type_2"), parent, false));
        else if (viewType == ITEM_TYPE_IMAGE)
            holder = new ImageViewHolder(mLayoutInflater.inflate(ResUtil.getLayoutId(activity, "item_lv_ticket_type_3"), parent, false));
        else if (viewType == ITEM_TYPE_TIME)
            holder = new TimeViewHolder(mLayoutInflater.inflate(ResUtil.getLayoutId(activity, "item_lv_ticket_type_4"), parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(final TicketHolder holder, final int position) {
        holder.setData(formList.get(position));
        TicketForm ticketData = formList.get(position);
        // This runs for every row type, not only image rows: a null image list becomes an empty
        // one, and an empty one gets TYPE_FLAG. A form with no images therefore ends up with
        // ["type_flag"], size 1, which the image-row check below depends on.
        if(ticketData.getImgList() == null) {
            ticketData.setImgList(new ArrayList<String>());
        }
        if (ticketData.getImgList().size() == 0)
            ticketData.getImgList().add(TYPE_FLAG);

        String label = "";
        // Required fields, marked by must equal to "1", get an asterisk before their label, so a
        // required "Title" is shown as "*Title".
        if(ticketData.getMust().equals("1")) {
            label = "*";
        }

        if (holder instanceof SingleViewHolder) {
            final SingleViewHolder sinHolder = (SingleViewHolder) holder;
            // The watcher of the row's last bind comes off before setText, so one watcher at a
            // time writes into the list; the tag holds the position it writes to.
            sinHolder.mEditText.removeTextChangedListener(sinHolder.watcher);
            sinHolder.mEditText.setTag(position);
            sinHolder.mTextView.setText(label + formList.get(position).getLabel());
            sinHolder.mEditText.setHint(formList.get(position).getRemark());
            // A recycled EditText still holds the text of the row it showed before, so an empty or
            // null inputStr must clear it explicitly. This runs while no watcher of ours is
            // attached, so restoring the text neither writes to the list nor calls the listener.
            if (formList.get(position).getInputStr() == null || formList.get(position).getInputStr().isEmpty()) {
                sinHolder.mEditText.setText("");
            } else {
                sinHolder.mEditText.setText(formList.get(position).getInputStr());
            }
            // The new watcher is kept in the holder so that the next bind of this holder can
            // remove it before changing the text.
            sinHolder.mEditText.addTextChangedListener(sinHolder.watcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Only a watcher whose captured position matches the current tag writes back.
                    // Stored input is trimmed, but the listener receives the untrimmed text.
                    if ((int)sinHolder.mEditText.getTag() == position) {
                        formList.get(position).setInputStr(s.toString().trim());
                        onTextChanged.onTextChanged(s);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        } else if (holder instanceof MultiplyViewHolder) {
            final MultiplyViewHolder mulHolder = (MultiplyViewHolder) holder;
            // Same watcher swap and tag-before-setText order as the single-line row.
            mulHolder.mEditText.removeTextChangedListener(mulHolder.watcher);
            mulHolder.mEditText.setTag(position);
            mulHolder.mTextView.setText(label + formList.get(position).getLabel());
            mulHolder.mEditText.setHint(formList.get(position).getRemark());
            if (formList.get(position).getInputStr() == null || formList.get(position).getInputStr().isEmpty()) {
                mulHolder.mEditText.setText("");
            } else {
                mulHolder.mEditText.setText(formList.get(position).getInputStr());
            }
            mulHolder.mEditText.addTextChangedListener(mulHolder.watcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if ((int)mulHolder.mEditText.getTag() == position) {
                        formList.get(position).setInputStr(s.toString().trim());
                        onTextChanged.onTextChanged(s);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        } else if (holder instanceof ImageViewHolder) {
            final ImageViewHolder imgHolder = (ImageViewHolder) holder;
            // The remark goes in the grey mark text here, while text rows use it as the EditText
            // hint.
            imgHolder.textMark.setText(formList.get(position).getRemark());
            imgHolder.textMark.setTextColor(0xFF999999);
            imgHolder.textImgLabel.setText(label + ticketData.getLabel().trim());
            // Passing this adapter as the OnImgChanged callback sends image adds and removals back
            // to onChanged, which rebinds this row.
            imgHolder.rv_img.initView(ticketData, this);
            // The select-image label shows only while the list holds fewer than two entries. The
            // TYPE_FLAG entry alone gives size 1, so the label shows; a list of two or more
            // entries hides it.
            if (ticketData.getImgList() != null && ticketData.getImgList().size() < 2) {
                imgHolder.textImgLabel.setVisibility(View.VISIBLE);
            } else {
                imgHolder.textImgLabel.setVisibility(View.INVISIBLE);
            }
        } else if (holder instanceof TimeViewHolder) {
            final TimeViewHolder timHolder=(TimeViewHolder) holder;
            // Setting the label and hint before removing the old watcher does no harm, because
            // only setText on the EditText triggers a watcher.
            timHolder.mTextView.setText(label + formList.get(position).getLabel());
            timHolder.mEditText.setHint(formList.get(position).getRemark());
            // Same watcher swap and tag-before-setText order as the single-line row.
            timHolder.mEditText.removeTextChangedListener(timHolder.watcher);
            timHolder.mEditText.setTag(position);
            if (formList.get(position).getInputStr() == null || formList.get(position).getInputStr().isEmpty()) {
                timHolder.mEditText.setText("");
            } else {
                timHolder.mEditText.setText(formList.get(position).getInputStr());
            }
            timHolder.mEditText.addTextChangedListener(timHolder.watcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if ((int)timHolder.mEditText.getTag() == position) {
                        formList.get(position).setInputStr(s.toString().trim());
                        onTextChanged.onTextChanged(s);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type string is parsed on every call. "2" gives ITEM_TYPE_MULTIPLY, and a type that
        // is not a number throws NumberFormatException.
        return Integer.parseInt(formList.get(position).getType());
    }

    @Override
    public int getItemCount() {
        return formList.size();
    }

    class SingleViewHolder extends TicketHolder {
        public TextView mTextView;
        public EditText mEditText;
        /**
         * The watcher is null until the first bind. Removing a null watcher then finds nothing to
         * remove.
         */
        TextWatcher watcher;
        Object tag;
        public SingleViewHolder(View itemView) {
            super(itemView);
            // Views are found by resource name. The single-line, multi-line and time holders all
            // look for "tv_label" and "ev", so layouts 1, 2 and 4 must each contain both ids.
            mTextView = itemView.findViewById(ResUtil.getId(activity, "tv_label"));
            mEditText = itemView.findViewById(ResUtil.getId(activity, "ev"));
        }
    }

    class MultiplyViewHolder extends TicketHolder {
        public EditText mEditText;
        private TextView mTextView;
        TextWatcher watcher;

        MultiplyViewHolder(View view) {
            super(view);
            mTextView = itemView.findViewById(ResUtil.getId(activity, "tv_label"));
            mEditText = itemView.findViewById(ResUtil.getId(activity, "ev"));
        }
    }

    class ImageViewHolder extends TicketHolder {
        private TextView textMark;
        public RecyclerViewImg rv_img;
        public TextView textImgLabel;
        public TicketImgRecyclerAdapter adapter;

        ImageViewHolder(View view) {
            super(view);
            textMark = itemView.findViewById(ResUtil.getId(activity, "ilong_text_mark"));
            rv_img = ((RecyclerViewImg) itemView.findViewById(ResUtil.getId(activity, "rv_img")));
            textImgLabel = itemView.findViewById(ResUtil.getId(activity, "ilong_text_select_img"));
        }
    }

    class TimeViewHolder extends TicketHolder {
        public TextView mTextView;
        public EditText mEditText;
        TextWatcher watcher;

        public TimeViewHolder(View view) {
            super(view);
            mTextView = view.findViewById(ResUtil.getId(activity, "tv_label"));
            mEditText = view.findViewById(ResUtil.getId(activity, "ev"));

        }
    }

    /**
     * Receives the raw, untrimmed text after each edit in a text row, and an empty string after an
     * image change.
     */
    public interface OnItemTextChangedLsitener {
        void onTextChanged(CharSequence s);
    }

    @Override
    public void onChanged() {
        onTextChanged.onTextChanged("");
        notifyDataSetChanged();
    }

}
