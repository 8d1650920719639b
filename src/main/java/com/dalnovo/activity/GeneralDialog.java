/*
 * Shows a styled dialog with a title, a message, an optional tip image and left/right buttons
 * whose clicks go to caller-supplied listeners. Texts and listeners set through setTitle,
 * setMessage and the two set…OnclickListener methods are only stored, then applied once in
 * onCreate after initView has looked up the views. Calls that touch views directly (setTipImage
 * and the three hide methods) therefore need onCreate to have run, which happens when the dialog
 * is first shown. setCloseTime starts a one-shot timer that dismisses the dialog through the
 * self-reference assigned in onCreate.
 */
package com.dalnovo.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovo.tool.ResUtil;
import com.dalnovo.utils.Logd;

import java.util.Timer;
import java.util.TimerTask;

public class GeneralDialog extends Dialog {
    private String titleStr;
    private String messageStr;
    private String rightStr;
    private String leftStr;
    private LinearLayout llContent;
    private LinearLayout llBtn;
    private TextView titleTv;
    private TextView messageTv;
    private Button btnRight;
    private Button btnLeft;
    private ImageView tipIv;
    private onRightBtnOnclickListener rightBtnOnclickListener;
    private onLeftBtnOnclickListener leftBtnOnclickListener;
    private Context context;

    /**
     * Self-reference assigned in onCreate and read by the timer in setCloseTime; it stays null
     * until the dialog has been created.
     */
    public GeneralDialog dialog;

    /**
     * 设置左按钮信息
     *
     * @param str
     * @param leftBtnOnclickListener
     */
    public void setLeftOnclickListener(String str, onLeftBtnOnclickListener leftBtnOnclickListener) {
        // A null label keeps any earlier label, and if none was ever set, the layout's own button
        // text stays.
        if (str != null) {
            this.leftStr = str;
        }
        // The listener is replaced even when null, which turns a later click on that button into a
        // no-op.
        this.leftBtnOnclickListener = leftBtnOnclickListener;
    }

    /**
     * 设置右按钮信息
     *
     * @param str
     * @param rightBtnOnclickListener
     */
    public void setRightOnclickListener(String str, onRightBtnOnclickListener rightBtnOnclickListener) {
        if (str != null) {
            this.rightStr = str;
        }
        this.rightBtnOnclickListener = rightBtnOnclickListener;
    }

    /**
     * 右按钮点击接口
     */
    public interface onRightBtnOnclickListener {
        public void onRightClick();
    }

    /**
     * 左按钮点击接口
     */
    public interface onLeftBtnOnclickListener {
        public void onLeftClick();
    }

    public GeneralDialog(Context context) {
        super(context, ResUtil.getStyleId(context,"GeneralDialog"));
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtil.getLayoutId(context,"dialog_general"));
        dialog = this;
        setCanceledOnTouchOutside(false);
        // initView must run first, because initData and initEvent both dereference the views it
        // finds.
        initView();
        initData();
        initEvent();
    }
    private void initEvent() {
        btnRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The listener is read at click time, so one registered after the dialog is shown
                // still takes effect.
                if (rightBtnOnclickListener != null) {
                    rightBtnOnclickListener.onRightClick();
                }
            }
        });
        btnLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (leftBtnOnclickListener != null) {
                    leftBtnOnclickListener.onLeftClick();
                }
            }
        });
    }
    private void initData() {
        // Stored strings are applied only here, once; calling setTitle or setMessage after the
        // dialog has been created does not change the visible text.
        if (titleStr != null) {
            titleTv.setText(titleStr);
        }
        if (messageStr != null) {
            messageTv.setText(messageStr);
        }
        if (rightStr != null) {
            btnRight.setText(rightStr);
        }
        if (leftStr != null) {
            btnLeft.setText(leftStr);
        }
    }
    /**
     * 初始化控件
     */
    private void initView() {
        this.btnRight = (Button) findViewById(ResUtil.getId(context, "btn_right"));
        this.btnLeft = (Button) findViewById(ResUtil.getId(context, "btn_left"));
        this.titleTv = (TextView) findViewById(ResUtil.getId(context, "title"));
        this.messageTv = (TextView) findViewById(ResUtil.getId(context, "message"));
        this.tipIv = (ImageView) findViewById(ResUtil.getId(context, "iv"));
        this.llContent = (LinearLayout) findViewById(ResUtil.getId(context, "ll_content"));
        this.llBtn = (LinearLayout) findViewById(ResUtil.getId(context, "ll_btn"));
    }
    /**
     * 设置标题内容
     *
     * @param str
     */
    public void setTitle(String str) {
        this.titleStr = str;
    }
    public void setTipImage(Drawable drawable) {
        // tipIv is assigned in initView, so this needs the dialog to have been created first.
        this.tipIv.setImageDrawable(drawable);
    }
    /**
     * 设置内容
     *
     * @param str
     */
    public void setMessage(String str) {
        this.messageStr = str;
    }

    /**
     * 隐藏dialog按钮
     */
    public void hideBtn(){
        Logd.i("llBtn:"+llBtn);
        // llBtn is found in initView, so hiding works only after onCreate has run.
        llBtn.setVisibility(View.GONE);
    }

    /**
     * 隐藏dialog内容
     */
    public void hideContent(){
        Logd.i("llContent:"+llContent);
        llContent.setVisibility(View.GONE);
    }
    /**
     * 隐藏dialog标题
     */
    public void hideTitle(){
        Logd.i("titleTv:"+titleTv);
        titleTv.setVisibility(View.GONE);
    }

    /**
     * 设置dialog显示时间（毫秒）
     */
    public void setCloseTime(int millis){
        // Each call creates its own timer, so two calls schedule two independent dismissals and
        // the earlier delay wins.
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                // dialog is null if onCreate has not run; isShowing skips a dialog that is already
                // closed.
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Cancelling ends the timer's background thread after its single run.
                t.cancel();
            }
        }, millis);
    }
}
