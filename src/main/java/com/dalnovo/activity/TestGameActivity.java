/*
 * Game screen: one button opens the customer view through CSSDK.showCustomer and writes each
 * reported unread-message count into a label. Another button switches the account and closes this
 * screen. onDestroy stops the WebSocketService.
 */
package com.dalnovo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalnovo.CSSDK;
import com.dalnovo.inf.UnReadMsgListener;
import com.dalnovo.service.WebSocketService;
import com.dalnovo.tool.ResUtil;

public class TestGameActivity extends Activity {

    private TextView msgNumb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtil.getLayoutId(this,"activity_demo_game_main"));
        msgNumb = (TextView) findViewById(ResUtil.getId(this,"actionBar_tv_msgNumb"));
        findViewById(ResUtil.getId(this,"game_btn")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CSSDK.showCustomer(TestGameActivity.this, new UnReadMsgListener() {
                    @Override
                    public void updateMsgNum(int num) {
                        // The count is turned into text by concatenation, e.g. 3 becomes "3".
                        msgNumb.setText(num + "");
                    }
                });
            }
        });
        findViewById(ResUtil.getId(this,"game_switch_account")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CSSDK.switchAccount(TestGameActivity.this);
                // The screen closes right after the account switch, so the user returns to the
                // previous activity.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //每次用完SDK后代要调用一下,包括主动和被动销毁
        WebSocketService.actionStop(this);
    }
}
