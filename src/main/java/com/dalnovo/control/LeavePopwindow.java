/*
 * Popup built from the ilong_pop_leave layout, with a transparent background, a settable title and
 * two buttons whose taps go to the LeaveOnclick listener, if one is set. Showing and dismissing
 * are left to the caller; the buttons themselves do not dismiss it.
 */
package com.dalnovo.control;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalnovo.tool.ResUtil;

/**
 * Bottom prompt when the agent asks to end the chat: end (OnPositive) or keep chatting (OnNagetive).
 * It does not take focus, so the chat screen keeps the back key.
 */
public class LeavePopwindow extends PopupWindow {
    private TextView tvTitle;
    private LeaveOnclick leaveOnclick;

    public interface LeaveOnclick {
        void OnPositive();

        void OnNagetive();
    }

    public LeavePopwindow(Activity activity) {
        super(activity);
        View view = LayoutInflater.from(activity).inflate(ResUtil.getLayoutId(activity, "ilong_pop_leave"), null);
        setContentView(view);
        // Color 0 is fully transparent, so only the inflated layout is seen.
        setBackgroundDrawable(new ColorDrawable(0));
        // Neither focusable nor outside-touchable, so touches outside reach the screen behind
        // instead of closing the popup.
        setFocusable(false);
        setOutsideTouchable(false);
        tvTitle = (TextView) view.findViewById(ResUtil.getId(activity, "ilong_pop_leave_title"));
        view.findViewById(ResUtil.getId(activity, "ilong_pop_leave_positive")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before a listener is set do nothing.
                if (leaveOnclick != null) {
                    leaveOnclick.OnPositive();
                }
            }
        });
        view.findViewById(ResUtil.getId(activity, "ilong_pop_leave_negative")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leaveOnclick != null) {
                    leaveOnclick.OnNagetive();
                }
            }
        });
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setLeaveOnclickListener(LeaveOnclick leaveOnclick) {
        this.leaveOnclick = leaveOnclick;
    }
}
