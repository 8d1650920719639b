/*
 * Shows one Q&A entry whose id arrives in the fragment arguments under ID. onCreateView registers
 * for unread-count messages, binds the views, then fetches the entry from /QA/QA to fill title and
 * content. The two feedback buttons send helpful as 1 or 0 to /QA/helpful for the same id. On a
 * 200 answer they swap the feedback row for a thank-you row and disable both buttons. Each request
 * opens the shared loading dialog, and both callbacks close it.
 */
package com.dalnovo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalnovo.CSSDK;
import com.dalnovo.inf.JsonReqHandler;
import com.dalnovo.inf.QACallback;
import com.dalnovo.model.NetException;
import com.dalnovo.model.ReqQADetialModel;
import com.dalnovo.tool.ResUtil;
import com.dalnovo.tool.http.HttpUtil;
import com.dalnovo.utils.LoadingDialogHelper;
import com.dalnovo.utils.MsgHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Description: 问答详情
 */

public class HelpDetialFragment extends BaseFragment {
    private static final String TAG = "HelpDetialFragment";
    private TextView tvTitle;
    private TextView tvContent;
    private TextView tvDeal;
    private LinearLayout llIsDeal,llNotDeal,lldealNice,lldealBad;
    /**
     * Filled from the arguments in getDetialDatas; the feedback requests in sendHelpful reuse it,
     * so it must be read before any vote is sent.
     */
    private String detialId;
    /**
     * Serves both as the argument key and as the request parameter name for the entry id.
     */
    public static final String ID = "id";
    /**
     * Static so the message button can hide the current detail screen. It points at the last
     * instance whose view was built, and is cleared when that instance is destroyed.
     */
    public static HelpDetialFragment instance;
    /**
     * The same object as mActivity. It is assigned first in onCreateView because every ResUtil
     * lookup below needs it.
     */
    private Context context;
    /**
     * Bound in dealTile and updated later by onMsgReceived with the pushed unread count.
     */
    private TextView msgNumb;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context=mActivity;
        View view = inflater.inflate(ResUtil.getLayoutId(context, "ilong_frag_help_detial"), container, false);
        MsgHelper.getInstance().addMsgReceiver(this);
        initView(view);
        // Runs after initView because bindData writes into the text views bound there. It also
        // sets detialId before either feedback button can be pressed.
        getDetialDatas();
        return view;
    }

    private void getDetialDatas() {
        // Callers must supply arguments holding ID; without arguments getArguments returns null
        // and this line throws.
        detialId = getArguments().getString(ID);
        String url= CSSDK.getInstance().getApiUrl()+ "/QA/QA";
        Map<String,Object> params=new HashMap<>();
        params.put("token",CSSDK.getInstance().getToken());
        params.put(ID,detialId);
        LoadingDialogHelper.startProgressDialog(mActivity);
        HttpUtil.newHttpsIntance(mActivity).httpsGet(mActivity,url,params,new JsonReqHandler(params,mActivity) {
            @Override
            public void ReqYes(Object reqObject, String content) {
                ReqQADetialModel detialModel = JSON.parseObject(content, ReqQADetialModel.class);
                ReqQADetialModel.DataBean dataBean = detialModel.getData();
                // An error answer (an unknown id, say) has no data and leaves the screen empty.
                if (dataBean != null) {
                    bindData(dataBean);
                }
                // The dialog is closed after binding, whether or not the answer carried data.
                LoadingDialogHelper.stopProgressDialog();
            }

            @Override
            public void ReqNo(Object reqObject, NetException exception) {
                LoadingDialogHelper.stopProgressDialog();
                Toast.makeText(mActivity, ResUtil.getStringId(context,"network_anomaly"),Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initView(View v) {
        instance = this;
        dealTile(v);
        tvTitle = (TextView) v.findViewById(ResUtil.getId(context,"tv_help_title"));
        tvContent = (TextView)v.findViewById(ResUtil.getId(context,"tv_help_content"));
        tvDeal = (TextView) v.findViewById(ResUtil.getId(context,"deal_txt"));
        llIsDeal = (LinearLayout) v.findViewById(ResUtil.getId(context,"ll_isDeal"));
        llNotDeal = (LinearLayout) v.findViewById(ResUtil.getId(context,"ll_notDeal"));
        lldealNice = (LinearLayout) v.findViewById(ResUtil.getId(context,"ll_notDeal_nice"));
        lldealBad = (LinearLayout) v.findViewById(ResUtil.getId(context,"ll_notDeal_bad"));
        // Both buttons are re-enabled each time the view is built. They are disabled only after
        // the server confirms a vote, so a vote can be sent again until then.
        lldealNice.setEnabled(true);
        lldealBad.setEnabled(true);
        lldealNice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true sends helpful=1, and a confirmed answer shows the positive thank-you text.
                sendHelpful(true, new QACallback() {
                    @Override
                    public void onSuccess(Object o) {
                        llNotDeal.setVisibility(View.GONE);
                        llIsDeal.setVisibility(View.VISIBLE);
                        lldealNice.setEnabled(false);
                        lldealBad.setEnabled(false);
                        tvDeal.setText(ResUtil.getStringId(context,"help_deal_finish_nice"));
                    }

                    @Override
                    public void onFail(Object o) {

                    }
                });
            }
        });
        lldealBad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false sends helpful=0, and a confirmed answer shows the negative thank-you text.
                sendHelpful(false, new QACallback() {
                    @Override
                    public void onSuccess(Object o) {
                        llNotDeal.setVisibility(View.GONE);
                        llIsDeal.setVisibility(View.VISIBLE);
                        lldealNice.setEnabled(false);
                        lldealBad.setEnabled(false);
                        tvDeal.setText(ResUtil.getStringId(context,"help_deal_finish_bad"));
                    }

                    @Override
                    public void onFail(Object o) {

                    }
                });
            }
        });
    }

    private void bindData(ReqQADetialModel.DataBean dataBean) {
        tvTitle.setText(dataBean.getTitle());
        tvContent.setText(dataBean.getContent());

    }
    /**
     * Sends the vote for detialId with the current token. Example: helpful=false sends token, id
     * and helpful=0. Only the code field of the JSON answer is read.
     */
    private void sendHelpful(boolean helpful, final QACallback callback){
        String url= CSSDK.getInstance().getApiUrl()+ "/QA/helpful";
        Map<String,Object> params=new HashMap<>();
        params.put("token",CSSDK.getInstance().getToken());
        params.put(ID,detialId);
        if(helpful) {
            params.put("helpful", 1);
        }else {
            params.put("helpful", 0);
        }
        LoadingDialogHelper.startProgressDialog(mActivity);
        HttpUtil.newHttpsIntance(mActivity).httpsGet(mActivity, url, params, new JsonReqHandler(params,mActivity) {
            @Override
            public void ReqYes(Object reqObject, String content) {
                JSONObject jsonObject = JSON.parseObject(content);
                String code = jsonObject.getString("code");
                // Only the string "200" counts as success. Any other code just closes the dialog
                // and leaves the feedback row and the enabled buttons as they were.
                if(code.equals("200")){
                    callback.onSuccess("");
                }
                LoadingDialogHelper.stopProgressDialog();
            }

            @Override
            public void ReqNo(Object reqObject, NetException exception) {
                exception.printStackTrace();
                LoadingDialogHelper.stopProgressDialog();
                Toast.makeText(mActivity, ResUtil.getStringId(context,"network_anomaly"),Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Binds the action bar: the title, the back button, the message button and the unread badge.
     * The badge starts from MsgHelper's current count: 0 hides it, and 3 shows "3".
     */
    private void dealTile(View v){
        ImageView actionBarBack = (ImageView)v.findViewById(ResUtil.getId(context,"actionBar_iv_back"));
        ImageView actionMessage = (ImageView)v.findViewById(ResUtil.getId(context, "actionBar_iv_message"));
        TextView actionBarTitle = (TextView)v.findViewById(ResUtil.getId(context, "actionBar_tv_title"));
        msgNumb = (TextView)v.findViewById(ResUtil.getId(context, "actionBar_tv_msgNumb"));
        int unReadMsgNumb = MsgHelper.getInstance().msgNumb;
        msgNumb.setText(unReadMsgNumb +"");
        if(unReadMsgNumb==0){
            msgNumb.setVisibility(View.GONE);
        }else {
            msgNumb.setVisibility(View.VISIBLE);
        }
        actionBarTitle.setText(ResUtil.getStringId(context,"help_detial"));
        actionBarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the last back-stack entry, returning to the screen that opened this detail.
                getFragmentManager().popBackStack();

            }
        });

        actionMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //隐藏界面
                getFragmentManager().beginTransaction().hide(HelpDetialFragment.instance).commit();
                CSSDK.changeCustomerORChat(mActivity, MainFragment.instance);
            }
        });
    }

    @Override
    public void onMsgReceived(Object object) {
        // The pushed value is shown through String.valueOf. Only the exact text "0" hides the
        // badge, the same rule dealTile applies to the starting count.
        msgNumb.setText(String.valueOf(object));
        if(String.valueOf(object).equals("0")){
            msgNumb.setVisibility(View.GONE);
        }else {
            msgNumb.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getKey() {
        return this.getClass().getName();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, so destroying an older instance does not erase a
        // newer one's reference.
        if (instance == this) {
            instance = null;
        }
    }
}
