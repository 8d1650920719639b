/*
 * Runs the customer-service chat screen, which has three phases: an FAQ search mode, a queued or
 * live agent chat over WebSocketService, and a rating panel shown after a session; userStatuType
 * selects the phase. Server pushes arrive through pushChatStatus and pushHandlerMessage. These set
 * the phase, the customer and ticket ids, and add items to ChatAdapter, while HttpUtil calls fetch
 * the config, FAQ answers, history pages and image uploads. Each outgoing message gets an id from
 * a static counter and a delayed Handler message keyed by that id. An echoed through_id cancels
 * the delayed message; otherwise the item is marked failed and stored through ChatMessageDao for a
 * later resend. getConfig must succeed before anything reads welcomeWords, and msgNumb is also the
 * paging offset for history.
 */
package com.dalnovo.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalnovo.CSSDK;
import com.dalnovo.adapter.ChatAdapter;
import com.dalnovo.adapter.EvaluateAdapter;
import com.dalnovo.control.EvaluateGridLayoutManager;
import com.dalnovo.control.LeavePopwindow;
import com.dalnovo.control.StarBar;
import com.dalnovo.db.dao.ChatMessageDao;
import com.dalnovo.inf.ChatItemChildOnclickListener;
import com.dalnovo.inf.ChatReceiverListener;
import com.dalnovo.inf.FqaItemOnclick;
import com.dalnovo.inf.IDealNotSendSuccessMessag;
import com.dalnovo.inf.JsonReqHandler;
import com.dalnovo.inf.QACallback;
import com.dalnovo.inf.ReplyOnclick;
import com.dalnovo.model.ChatMessageModel;
import com.dalnovo.model.FqaModel;
import com.dalnovo.model.FqaRequestModel;
import com.dalnovo.model.MessageModel;
import com.dalnovo.model.NetException;
import com.dalnovo.model.ReqFeedbackModel;
import com.dalnovo.model.ReqFeedbackModel.DataBean.Feedback;
import com.dalnovo.model.ReqMeeageHistiryModel;
import com.dalnovo.model.ResponseModel;
import com.dalnovo.model.StatuModel;
import com.dalnovo.model.StatuModel.Fqa;
import com.dalnovo.model.StatuModel.StatuType;
import com.dalnovo.model.SysReplyModel;
import com.dalnovo.model.em.MessageFromType;
import com.dalnovo.model.em.MessageSendType;
import com.dalnovo.net.ConnectionChangeReceiver;
import com.dalnovo.net.ConnectionListener;
import com.dalnovo.service.WebSocketService;
import com.dalnovo.tool.Json;
import com.dalnovo.tool.ResUtil;
import com.dalnovo.tool.Tool;
import com.dalnovo.tool.http.HttpUtil;
import com.dalnovo.utils.ChatHelper;
import com.dalnovo.utils.LoadingDialogHelper;
import com.dalnovo.utils.Logd;
import com.dalnovo.utils.MsgHelper;
import com.dalnovo.utils.SoftKeyboard;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import uk.co.senab.photoview.activity.ImagePagerActivity;

/**
 * The fragment is its own click handler for the send, picture, back and new-session buttons. It is
 * also the adapter's callback for image taps and resends, the FAQ reply callback, and the chat
 * receiver registered in onCreateView.
 */
@SuppressLint("NewApi")
public class ChatFragment extends BaseFragment implements View.OnClickListener, ChatItemChildOnclickListener,
        ReplyOnclick, ChatReceiverListener, IDealNotSendSuccessMessag {
    /**
     * A Handler what code that, when handled, starts a socket connect. It is negative, so it stays
     * apart from the positive message ids used as what by sendLoaclMessage.
     */
    private final int MESSAGE_WHAT_CONNECTE_WAIT = -2; // 异步连接websocket消息
    /**
     * Milliseconds a text message waits for its echo before the handler marks it failed. Image
     * uploads and resends wait 10000 instead.
     */
    public static final int CONNECTE_WAIT = 3000;
    private static final String TAG = "ChatFragment";
    private RecyclerView chatRecyclerView;
    private LinearLayoutManager viewManager;
    private RelativeLayout rootLayout;
    private LinearLayout titleLayout;
    private View sendView;
    private EditText message_et;
    private Button send_bt;
    private ChatAdapter adapter;
    private Button send_picture_bt;
    private Button newSession_bt;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Prepended to image content from history records, and to pushed image data that does not
     * already start with http.
     */
    private String imgHead = "http:";// 图片显示头

    /**
     * Counts items received, acknowledged or loaded from history. getIMhistory sends it as the
     * offset, so the next pull asks for records after those already counted. It is reset to 0
     * whenever the list is cleared.
     */
    public int msgNumb = 0;// 消息条数
    private String customerId = "";// 客服ID
    private String myImId = "";// 客户端ID
    /**
     * Static, so the ticket id taken from a status push or from /Chat/start is shared by every
     * instance. submitEva sends it as the id of the rated ticket.
     */
    public static String ticketId = "";// 工单id

    /**
     * The timeout queue. Each pending outgoing message waits here as a delayed Message whose what
     * is its id, until the echo removes it or it fires.
     */
    private Handler handler;// 发送信息超时处理
    /**
     * Becomes true at the end of pushChatStatus. Until then, pull-to-refresh reruns initData
     * instead of paging history.
     */
    private boolean isInitOver = false;// 是否初始化完成
    public boolean isTopActivity = false;// false页面不是顶部页面,true页面是顶部Activity
    /**
     * Cleared after the first non-empty history page. While it is still true, a FEEDBACK phase
     * also scrolls to the newest item.
     */
    public boolean isFirstShow = true;// 是否第一次显示留言提示框
    public AlertDialog dialog = null;

    /**
     * Sending, history paging, the picture button and which bottom panel is visible all branch on
     * this value. It starts as FAQ until a status push or user action changes it.
     */
    private StatuModel.StatuType userStatuType = StatuModel.StatuType.FAQ;

    // 评价管理
    private EvaluateAdapter evaluateAdapter;
    private View evaluateView;// 评价总layout
    private RecyclerView evaluate_rl;// 评价列表
    /**
     * Rating reasons from getConfig. The span lookup in initEvaluate reads this field on every
     * call, so when getConfig replaces the list, the grid layout follows the new size.
     */
    private ArrayList<Feedback> evaluates = new ArrayList<>();
    private Button submitEvaluate_bt;
    private StarBar starBar;
    private TextView evaluateDescribe;
    private TextView evaluateOverText;
    private Button creat_bt;
    LinearLayout mainLayout;// 输入框所在布局
    /**
     * Set when the user leaves through a back action. While it is true, showLeave will not open
     * the close prompt; onResume, initData and the CSSDK view listener clear it.
     */
    private boolean isRunBackground = false; // 是否该页面已经退出

    /**
     * Lets controlKeyboardLayout scroll once per keyboard opening, instead of on every global
     * layout pass while the keyboard is up.
     */
    private boolean isKeyBoardShow = false;
    private ChatMessageDao chatDao;
    SoftKeyboard softKeyboard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: initView must find the views before initData attaches listeners to them.
        // The resize input mode makes the window shrink above the keyboard, and the layout
        // listeners react to that shrinking.
        chatDao =new ChatMessageDao();
        final View view = inflater.inflate(ResUtil.getLayoutId(mActivity, "ilong_ac_chat"), container, false);// 注意这个false参数
        ChatHelper.getInstance().addChatReceiver(this);
        // 也有解决键盘输入的问题
        mActivity.getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dealTitle(view);
        initView(view);
        initData();
        return view;
    }

    private void initView(View v) {
        chatRecyclerView = (RecyclerView) v.findViewById(ResUtil.getId(mActivity, "ilong_ac_message_list"));
        sendView = v.findViewById(ResUtil.getId(mActivity, "ilong_ac_send_message_rl"));
        message_et = (EditText) v.findViewById(ResUtil.getId(mActivity, "ilong_ac_send_message_et"));
        send_bt = (Button) v.findViewById(ResUtil.getId(mActivity, "ilong_ac_send_message_bt"));
        send_picture_bt = (Button) v.findViewById(ResUtil.getId(mActivity, "ilong_ac_send_picture_bt"));

        // 评价部分
        evaluate_rl = (RecyclerView) v.findViewById(ResUtil.getId(mActivity, "ilong_evaluate_list"));
        starBar = (StarBar) v.findViewById(ResUtil.getId(mActivity, "ilong_evaluate_star"));
        submitEvaluate_bt = (Button) v.findViewById(ResUtil.getId(mActivity, "ilong_evaluate_send"));
        evaluateView = v.findViewById(ResUtil.getId(mActivity, "ilong_ac_evaluate"));
        evaluateDescribe = (TextView) v.findViewById(ResUtil.getId(mActivity, "ilong_evaluate_describe"));
        creat_bt = (Button) v.findViewById(ResUtil.getId(mActivity, "ilong_evaluate_creat_bt"));
        newSession_bt = (Button) v.findViewById(ResUtil.getId(mActivity, "ilong_newsession_creat_bt"));
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(ResUtil.getId(mActivity, "ilong_ac_swipe_ly"));
        evaluateOverText = (TextView) v.findViewById(ResUtil.getId(mActivity, "ilong_evaluate_end"));
        // The send bar is also the layout SoftKeyboard watches, so keyboard callbacks refer to the
        // input area.
        mainLayout = (LinearLayout) sendView;// 输入框所在布局

        rootLayout = (RelativeLayout) v.findViewById(ResUtil.getId(mActivity, "chat_root_layout"));
        titleLayout = (LinearLayout) v.findViewById(ResUtil.getId(mActivity, "chat_view"));

    }

    int pos = 0;
    int offset = 0;

    /**
     * Runs from onCreateView, and again from pull-to-refresh while no status push has arrived.
     * Each run therefore re-creates the handler, adapter and evaluation views and re-attaches
     * every listener.
     */
    private void initData() {
        // 初始化时，把小红点处理
        MsgHelper.getInstance().clearMsgNumb();
        MsgHelper.getInstance().notifyFragment();

        isRunBackground = false;
        // Watches the title layout for keyboard-driven size changes; see controlKeyboardLayout.
        controlKeyboardLayout(titleLayout);
        // 获取软键盘管理类
        InputMethodManager im = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        softKeyboard = new SoftKeyboard(mainLayout, im);
        initHandler();// 分发异步消息
        initEvaluate();// 初始化评价信息
        // These callbacks only stop the refresh spinner; the swipe listener passes them on to
        // getIMhistory for later pages.
        initChatContext(new QACallback() {
            @Override
            public void onSuccess(Object object) {
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFail(Object object) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Loads the rating reasons and welcome texts. The socket starts only on success, so status
        // pushes that use welcomeWords come after it is set.
        getConfig(new QACallback() {
            @Override
            public void onSuccess(Object object) {
                Logd.e(TAG, "getconfig: " + object.toString());
                Logd.i(welcomeWords.getEND_HINT());
                evaluateOverText.setText(welcomeWords.getEND_HINT());
                WebSocketService.actionStart(mActivity);// 连接WebSocket
            }

            @Override
            public void onFail(Object object) {

                    LoadingDialogHelper.stopProgressDialog();
                    // With no config, a network listener is installed so that getConfig is retried
                    // when connectivity returns.
                    registerConnectListen();


            }
        });
        send_bt.setOnClickListener(this);
        send_picture_bt.setOnClickListener(this);
        newSession_bt.setOnClickListener(this);

        // The button starts gray. The watcher below switches colour and enabled state as text
        // appears, and onClick repeats the blank check.
        send_bt.setBackgroundResource(ResUtil.getDrawableId(mActivity, "btn_bg_gray"));

        message_et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String message = s.toString().trim();
                if (message.isEmpty()) {
                    send_bt.setBackgroundResource(ResUtil.getDrawableId(mActivity, "btn_bg_gray"));
                    send_bt.setEnabled(false);
                } else {
                    send_bt.setBackgroundResource(ResUtil.getDrawableId(mActivity, "btn_bg_orange"));
                    send_bt.setEnabled(true);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Back while typing hides the keyboard and moves focus to the fragment root, whose key
        // listener from getFocus handles the next back press. Returning false lets the event
        // continue to other handlers.
        message_et.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    hideInput();
                    getFocus();
                }
                return false;
            }
        });

        // Focusing the input scrolls to the newest item, so the latest messages stay visible above
        // the keyboard.
        message_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Logd.i("hasFocus=" + hasFocus);
                if (hasFocus) {
                    scrollToLastItem();
                }
            }
        });

        // A smaller bottom edge means the keyboard pushed the list up, so the newest item is
        // brought back into view. A larger one means the keyboard closed, so the input loses
        // focus.
        chatRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                if (bottom < oldBottom) {// down to up
                    scrollToLastItem();
                } else if (bottom > oldBottom) {// up to down
                    message_et.clearFocus();
                }
            }
        });

        chatRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {


            }
        });

        softKeyboard.setSoftKeyboardCallback(new SoftKeyboard.SoftKeyboardChanged() {

            @Override
            public void onSoftKeyboardHide() {
                Logd.d(TAG, "onSoftKeyboardHide");

            }

            @Override
            public void onSoftKeyboardShow() {
                Logd.d(TAG, "onSoftKeyboardShow");
                clearFocus();
            }

            @Override
            public void onSoftKeyboardShowoOver() {
                Logd.d(TAG, "onSoftKeyboardShowoOver");

            }
        });


        // A touch-down on the message list hides the keyboard. Returning false keeps the touch
        // available for scrolling and item clicks.
        chatRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (view.getId() == ResUtil.getId(mActivity, "ilong_ac_message_list")) {
                        hideInput();
                    }
                }
                return false;
            }
        });

        // Any CSSDK view change clears isRunBackground, which lets showLeave open the close prompt
        // again.
        CSSDK.mListener = new CSSDK.OnViewListener() {

            @Override
            public void onChanged() {
                isRunBackground = false;
            }
        };

    }

    /**
     * 监听网络连接监听
     */
    private void registerConnectListen() {
        // Replaces whatever listener the shared receiver held, so only the latest registration
        // reacts. On reconnect it repeats the getConfig-then-start sequence used in initData;
        // disconnects are only logged.
        ConnectionChangeReceiver.getInstance().connListener = new ConnectionListener() {

            @Override
            public void onChangedConnect() {
                Logd.i("ChatonChangedConnect");
                getConfig(new QACallback() {
                    @Override
                    public void onSuccess(Object object) {
                        Logd.e(TAG, "getconfig: " + object.toString());
                        Logd.i(welcomeWords.getEND_HINT());
                        evaluateOverText.setText(welcomeWords.getEND_HINT());
                        WebSocketService.actionStart(mActivity);// 连接WebSocket
                    }

                    @Override
                    public void onFail(Object object) {

                        LoadingDialogHelper.stopProgressDialog();
                    }
                });
            }

            @Override
            public void onChangedDisConnect() {
                Logd.i("ChatonChangedDisConnect");
            }
        };
    }

    int oldHeight = 0;
    int newHeight = 0;
    private ReqFeedbackModel.DataBean.IMBean welcomeWords;

    /**
     * Makes the root view focusable so it receives key events. A back key-up marks the page as
     * left, closes any close prompt, and hands control to CSSDK.changeCustomerORChat.
     */
    private void getFocus() {
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    isRunBackground = true;
                    if (leavePopwindow != null) {
                        if (leavePopwindow.isShowing()) {
                            leavePopwindow.dismiss();
                        }
                    }
                    CSSDK.changeCustomerORChat(mActivity, ChatFragment.this);
                    return true;
                } else {
                    return false; // 这里不能把返回true 否则activity无法收到按键事件了
                }
            }
        });
    }

    private void clearFocus() {
        getView().setFocusableInTouchMode(true);
        getView().clearFocus();
    }

    /**
     * Called at start, after a rating and when a new session begins, so each call builds a fresh
     * layout manager and adapter over the current evaluates list and re-attaches all three
     * listeners.
     */
    private void initEvaluate() {
        // 初始化评价系统
        EvaluateGridLayoutManager manager = new EvaluateGridLayoutManager(mActivity, 6, 3);
        // Each item's span count depends on the current number of reasons, so the grid reshapes
        // whenever evaluates changes.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // Sizes assume six spans per row. Full rows hold three items of 2 spans, and a
                // partial last row splits the six evenly. With 5 reasons, row=1 and remainder=2,
                // so positions 0 to 2 get 2 and positions 3 to 4 get 6/2=3. With 1 reason,
                // position 0 gets 6. With 3 or 6 reasons, every item gets 2.
                int row = evaluates.size() / 3;
                int remainder = evaluates.size() % 3;
                if (row > 0 && position < evaluates.size() - remainder) {
                    return 2;
                }
                // 最后一行或不足一行时平分宽度
                if (remainder == 0) {
                    return 2;
                }
                return 6 / remainder;
            }
        });
        evaluateAdapter = new EvaluateAdapter(mActivity, evaluates);
        evaluate_rl.setLayoutManager(manager);
        evaluate_rl.setAdapter(evaluateAdapter);

        // 评价提交事件
        submitEvaluate_bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On failure the rating panel is dropped and the socket reconnected, so chatting
                // can continue. On success, submitEva itself hides the panel and shows the
                // new-session button.
                submitEva(ticketId, new QACallback() {

                    @Override
                    public void onSuccess(Object object) {
                        Toast.makeText(mActivity, ResUtil.getStringId(mActivity, "evaluate_success"),
                                Toast.LENGTH_SHORT).show();
                        Logd.i("评价成功");
                    }

                    @SuppressLint("InlinedApi")
                    @Override
                    public void onFail(Object object) {
                        Logd.i("评价失败");
                        // Reconnects so the input bar shown below has a live socket behind it.
                        WebSocketService.actionConnect(mActivity);
                        evaluateView.setVisibility(View.GONE);
                        newSession_bt.setVisibility(View.GONE);
                        sendView.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        // 创建按钮事件：提交评价后重新连接
        creat_bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Once the rating is sent, both callbacks re-run the full evaluation setup, which
                // resets the stars to 3 and attaches new listeners, and restart the socket, so the
                // user always returns to a live input bar.
                submitEva(ticketId, new QACallback() {

                    @Override
                    public void onSuccess(Object object) {
                        initEvaluate();
                        WebSocketService.actionStop(mActivity);
                        WebSocketService.actionConnect(mActivity);
                        evaluateView.setVisibility(View.GONE);
                        newSession_bt.setVisibility(View.GONE);
                        sendView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFail(Object object) {
                        initEvaluate();
                        WebSocketService.actionStop(mActivity);
                        WebSocketService.actionConnect(mActivity);
                        evaluateView.setVisibility(View.GONE);
                        newSession_bt.setVisibility(View.GONE);
                        sendView.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        // 星星变化处理
        starBar.setStarMark(3);
        evaluate_rl.setVisibility(View.GONE);
        // Only marks 1, 2 and 3 change the description. The reason grid is shown only at 1, and
        // submitEva requires at least one chosen reason for that score.
        starBar.setOnStarChangeListener(new StarBar.OnStarChangeListener() {

            @Override
            public void onStarChange(float mark) {
                if (mark == 1) {
                    evaluateDescribe.setText(ResUtil.getStringId(mActivity, "evaluate_worse"));
                    evaluate_rl.setVisibility(View.VISIBLE);
                } else if (mark == 2) {
                    evaluateDescribe.setText(ResUtil.getStringId(mActivity, "evaluate_good"));
                    evaluate_rl.setVisibility(View.GONE);
                } else if (mark == 3) {
                    evaluateDescribe.setText(ResUtil.getStringId(mActivity, "evaluate_exellent"));
                    evaluate_rl.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Posts the token to /Config/getConfig behind a progress dialog. This method does not close
     * the dialog on success; pushChatStatus or the callers' failure paths do. A 200 code replaces
     * the reasons and welcomeWords; any other code, or an exception while unpacking, goes to
     * onFail.
     */
    public void getConfig(final QACallback callback) {
        String url = CSSDK.getInstance().getApiUrl() + "/Config/getConfig";
        Map<String, Object> params = new HashMap<>();
        params.put("token", CSSDK.getInstance().getToken());

        LoadingDialogHelper.startProgressDialog(mActivity);
        HttpUtil.newHttpsIntance(mActivity).httpsPost(mActivity, url, params, new JsonReqHandler(params, mActivity) {
            @Override
            public void ReqYes(Object reqObject, String content) {
                Logd.i("/Config/getConfig: " + content);
                JSONObject jsonObject = JSON.parseObject(content);

                if (jsonObject.getIntValue("code") == 200) {
                    ReqFeedbackModel feedbackModel = JSON.parseObject(content, ReqFeedbackModel.class);
                    try {
                        // Any exception from these steps, such as a failed cast or a missing data
                        // block, reports failure instead of success.
                        evaluates = (ArrayList<Feedback>) feedbackModel.getData().getFeedback();
                        welcomeWords = feedbackModel.getData().getIM();
                        Logd.i(welcomeWords.toString());
                        evaluateAdapter.setDatas(evaluates);
                        evaluateAdapter.notifyDataSetChanged();

                        callback.onSuccess("");
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onFail(e);
                    }

                } else {
                    callback.onFail(content);
                }

            }

            @Override
            public void ReqNo(Object reqObject, NetException exception) {
                Toast.makeText(mActivity, ResUtil.getStringId(mActivity, "network_anomaly"), Toast.LENGTH_SHORT).show();
                callback.onFail(exception);

            }
        });
    }

    @SuppressLint("HandlerLeak")
    private void initHandler() {
        // The handler is created on the thread running initData, the UI thread from onCreateView,
        // so its adapter updates run on that thread.
        handler = new Handler() {

            public void handleMessage(Message msg) {
                int what = msg.what;
                ChatMessageModel msgModle = (ChatMessageModel) msg.obj;
                // Every what of 0 or more is a message id queued by sendLoaclMessage, because
                // nextMsgId starts at 1. Only MESSAGE_WHAT_CONNECTE_WAIT (-2) is a control message.
                if (what >= 0) {// 超时
                    Logd.i("异步延迟发送消息：" + what);
                    // The item is found by timestamp, not by id; getMsgPosition returns 0 when
                    // nothing matches. Saving the model lets getErrorMsg restore it as failed on
                    // the next first history page.
                    int position = getMsgPosition(msgModle.getTime());// 根据消息时间获取位置
                    adapter.upLoadStatu(position, MessageSendType.FAIL);
                    saveErrorMsg(msgModle);
                } else if (what == MESSAGE_WHAT_CONNECTE_WAIT) {// 异步延迟websocket连接
                    WebSocketService.actionConnect(mActivity);
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * @param list
     */
    private void addFqa(ArrayList<Fqa> list) {
        // 将Faq添加到adapter里面
        FqaModel fqa = new FqaModel();
        // An empty search result still produces a card. It is flagged as having no FAQs and given
        // one blank entry, and that entry is also added to the caller's list.
        if (list.size() == 0) {
            fqa.setNoFaqs(true);
            list.add(new Fqa());
        }
        fqa.setMessageType(MessageFromType.FQA);
        fqa.setTitle(welcomeWords.getFAQ_WELCOME());
        fqa.setFqaDatas(list);
        // Tool.getTime is scaled by 1000, as at every other use here, to match the millisecond
        // stamps of sent messages.
        fqa.setTime(Tool.getTime() * 1000L);
        adapter.addDatas(fqa);
        scrollToLastItem();// 添加到底部
    }

    /**
     * 添加客服消息
     *
     * @param msg
     */
    private void addCSMessage(String msg) {
        ChatMessageModel message = new ChatMessageModel();
        message.setMessageType(MessageFromType.SERVICE);
        message.setData(msg);
        message.setTime(Tool.getTime() * 1000L);
        message.setType("text");
        message.setFrom(customerId);
        message.setTo(myImId);
        // The id is the current item count, not a value from nextMsgId. Service messages are never
        // given a timeout.
        message.setId(adapter.getDatas().size() + "");
        adapter.addDatas(message);
        scrollToLastItem();
    }

    /**
     * @param qaCallback
     */
    @SuppressLint("NewApi")
    private void initChatContext(final QACallback qaCallback) {
        // Creates a new adapter on each call, so items held by an earlier adapter are no longer
        // shown. The scroll runs only if the new adapter already has items.
        viewManager = new LinearLayoutManager(mActivity);
        chatRecyclerView.setLayoutManager(viewManager);
        adapter = new ChatAdapter(mActivity, this, this);
        chatRecyclerView.setAdapter(adapter);
        if (adapter.getDatas().size() != 0) {
            scrollToLastItem();// 滚动到底部
        }

        // Tapping an FAQ entry fetches its answer and adds it to the chat.
        adapter.setFqaItemOnclick(new FqaItemOnclick() {

            @Override
            public void fqaOnclick(Fqa faq, int position) {
                getFqaAnswer(faq);
            }
        });

        swipeRefreshLayout.setColorSchemeResources(ResUtil.getColorId(mActivity, "colorTextOrange"));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                // Before the first status push, a pull reruns the full initialisation. Afterwards
                // it fetches the history page at offset msgNumb for the current customer.
                if (isInitOver) {
                    getIMhistory(msgNumb, customerId, qaCallback);
                } else {
                    initData();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * 获取Fqa的答案
     *
     * @param fqa
     */
    public void getFqaAnswer(final Fqa fqa) {
        // Asks /QA/QA for the answer to one FAQ id. The reply is added as an FQA_REPLY that keeps
        // the FAQ id, so rating that reply can name the FAQ. Non-200 codes add nothing.
        Map<String, Object> params = new HashMap<>();
        params.put("token", CSSDK.getInstance().getToken());
        params.put("id", fqa.getId());

        HttpUtil.newHttpsIntance(mActivity).httpsGet(mActivity, CSSDK.getInstance().getApiUrl() + "/QA/QA", params,
                new JsonReqHandler(params, mActivity) {
                    @Override
                    public void ReqYes(Object reqObject, String content) {
                        Logd.i("getFqaAnswer:" + content);
                        ResponseModel rsp = JSON.parseObject(content, ResponseModel.class);
                        if (rsp.getCode() == 200) {
                            SysReplyModel sysReplyModel = JSON.parseObject(rsp.getData(), SysReplyModel.class);
                            sysReplyModel.setTime(Tool.getTime() * 1000L);
                            sysReplyModel.setFqaId(fqa.getId());
                            sysReplyModel.setMessageType(MessageFromType.FQA_REPLY);
                            adapter.addDatas(sysReplyModel);
                            scrollToLastItem();
                        }
                    }

                    @Override
                    public void ReqNo(Object reqObject, NetException exception) {
                        Toast.makeText(mActivity, ResUtil.getStringId(mActivity, "network_anomaly"), Toast.LENGTH_SHORT)
                                .show();
                    }
                });
    }

    /**
     * @param offset
     * @param sid
     * @param callback
     */
    public void getIMhistory(int offset, String sid, final QACallback callback) {
        // Sends the token, msgNumb as offset and the customer id as sid; a null sid is sent as an
        // empty string.
        Map<String, Object> params = new HashMap<>();
        params.put("token", CSSDK.getInstance().getToken());
        params.put("offset", offset);
        params.put("sid", sid == null ? "" : sid);

        // While queued, no agent is assigned, so sid is sent empty even if customerId holds a
        // value.
        if (userStatuType == StatuType.WAITTING) {
            params.put("sid", "");// 等待队列中
        }

        HttpUtil.newHttpsIntance(mActivity).httpsGet(mActivity, CSSDK.getInstance().getApiUrl() + "/Chat/getHistory",
                params, new JsonReqHandler(params, mActivity) {
                    @Override
                    public void ReqYes(Object reqObject, String content) {
                        Logd.i("getIMhistory:--->\n" + content);
                        ReqMeeageHistiryModel rsp = JSON.parseObject(content, ReqMeeageHistiryModel.class);
                        // Only a 200 code with records counts as new history. An empty page or
                        // another code still calls onSuccess with an empty string, which
                        // pushChatStatus checks; only a network error calls onFail.
                        if ("200".equals(rsp.getCode()) && rsp.getData().size() != 0) {
                            addHistoryMsg(rsp);
                            callback.onSuccess(rsp.getMsg());
                        } else {
                            callback.onSuccess("");
                        }
                    }

                    @Override
                    public void ReqNo(Object reqObject, NetException exception) {
                        Toast.makeText(mActivity, ResUtil.getStringId(mActivity, "network_anomaly"), Toast.LENGTH_SHORT)
                                .show();
                        callback.onFail(exception);
                    }
                });
    }

    /**
     * True until the first non-empty history page, when stored failed messages are appended once.
     * refreshHistoryMsg sets it back.
     */
    boolean isFirst = true;

    /**
     * 获取历史消息成功
     *
     * @param rsp
     */
    private void addHistoryMsg(ReqMeeageHistiryModel rsp) {
        Logd.i("更新之前:" + msgNumb);
        // Every returned record advances the offset, including type 4 records that are dropped
        // below, so the next request starts after all of them.
        msgNumb += rsp.getData().size();
        Logd.i("更新之后:" + msgNumb);

        ArrayList<ChatMessageModel> datas = new ArrayList<>();

        for (ReqMeeageHistiryModel.DataBean msgHistory : rsp.getData()) {
            ChatMessageModel data = new ChatMessageModel();
            String contentString = msgHistory.getContent(); // 信息内容
            String msgFrom = msgHistory.getFrom(); // 发送方
            String msgType = msgHistory.getType(); // 信息类型
            // History codes used here: type 0 is text, 1 is an image whose content gets imgHead,
            // and 5 is a system note. Other types leave the model's type unset.
            if (msgType.equals("0")) {// 信息类型，文本
                data.setType("text");
            } else if (msgType.equals("1")) {// 图片
                data.setType("image");
                contentString = imgHead + contentString;
            }
            // from 0 maps to the service side and 1 to this user. Type 5 overrides this a few
            // lines below.
            if (msgFrom.equals("0")) {// 系统
                data.setMessageType(MessageFromType.SERVICE);
            } else if (msgFrom.equals("1")) {// 自己
                data.setMessageType(MessageFromType.MYSELF);
            }
            if (msgType.equals("5")) {// 系统提示，文本
                data.setType("text");
                data.setMessageType(MessageFromType.NOTE);// 设置时状态信息
            }
            data.setData(contentString);
            // create_time is in seconds; 120 becomes 120000 ms. A non-numeric value throws
            // NumberFormatException.
            data.setTime(Long.parseLong(msgHistory.getCreate_time()) * 1000);// 增加上毫秒
            // History items draw ids from the same static counter as outgoing messages.
            data.setId(nextMsgId() + "");
            data.setSendStatu(MessageSendType.SUCEESS);
            if (!msgType.equals("4"))// 显示转接信息的消息都没有意义，所以只添加非type
                // ==4的消息
                datas.add(data);
        }

        // 消息排序
        Collections.sort(datas);

        // Failed messages from the database are merged only with the first page. They are sorted
        // among themselves and placed after the history rows, so they are not mixed by time with
        // the history.
        if (isFirst) {
            List<ChatMessageModel> errorMsg = getErrorMsg();
            Collections.sort(errorMsg);
            datas.addAll(errorMsg);
            isFirst = false;
        }

        // 附加数组url地址
        for (ChatMessageModel object : datas) {
            if (object.getType() == "image")
                imgUrls.add(object.getData());
        }

        ArrayList<Object> sortdatas = new ArrayList<>();
        sortdatas.addAll(datas);
        adapter.addDatas(sortdatas);

        if (rsp.getData().size() != 0) {
            // Positions the row at index datas.size(), one past the count of rows just added, 60
            // pixels from the list's start edge.
            viewManager.scrollToPositionWithOffset(datas.size(), 60);
        }
        // On a first load that lands in the rating phase, the list jumps to the end, where the
        // rating panel relates to the latest messages.
        if (userStatuType == StatuType.FEEDBACK && isFirstShow) {
            scrollToLastItem();
        }

        isFirstShow = false;
    }

    /**
     * 滚动到最后一项
     */
    private void scrollToLastItem() {
        // Returns at once on an empty list.
        Logd.i("移动到最后一项");
        if (adapter.getDatas().size() == 0)
            return;
        Log.e(TAG, (adapter.getDatas().size() - 1) + "");
        // The 250 ms delay lets insertions and keyboard resizes settle first. The last index is
        // read inside the runnable, so items added during the delay are included.
        chatRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                chatRecyclerView.smoothScrollToPosition((adapter.getDatas().size() - 1));
            }
        }, 250);
    }

    /**
     * 判断字符串是否包含表情符号
     */
    public static boolean containsEmoji(String source) {
        // Scans each char of the string and returns on the first hit. Chars that are not
        // surrogates are tested against fixed ranges and single values, and a following 0x20E3
        // also counts as a hit.
        int len = source.length();
        boolean isEmoji = false;
        for (int i = 0; i < len; i++) {
            char hs = source.charAt(i);
            // A high surrogate combines with the next char into a code point. For 0xD83D followed
            // by 0xDE00, (0x3D*0x400)+0x200+0x10000 gives 0x1F600, which lies inside
            // 0x1D000..0x1F77F, so the method returns true.
            if (0xd800 <= hs && hs <= 0xdbff) {
                if (source.length() > 1) {
                    char ls = source.charAt(i + 1);
                    int uc = ((hs - 0xd800) * 0x400) + (ls - 0xdc00) + 0x10000;
                    if (0x1d000 <= uc && uc <= 0x1f77f) {
                        return true;
                    }
                }
            } else {
                // non surrogate
                if (0x2100 <= hs && hs <= 0x27ff && hs != 0x263b) {
                    return true;
                } else if (0x2B05 <= hs && hs <= 0x2b07) {
                    return true;
                } else if (0x2934 <= hs && hs <= 0x2935) {
                    return true;
                } else if (0x3297 <= hs && hs <= 0x3299) {
                    return true;
                } else if (hs == 0xa9 || hs == 0xae || hs == 0x303d || hs == 0x3030 || hs == 0x2b55 || hs == 0x2b1c
                        || hs == 0x2b1b || hs == 0x2b50 || hs == 0x231a) {
                    return true;
                }
                if (!isEmoji && source.length() > 1 && i < source.length() - 1) {
                    char ls = source.charAt(i + 1);
                    if (ls == 0x20e3) {
                        return true;
                    }
                }

            }
        }
        return isEmoji;

    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Checks the socket first, then routes the text by phase. In FAQ it becomes a search
        // request; otherwise it goes over the socket.
        if (viewId == ResUtil.getId(mActivity, "ilong_ac_send_message_bt")) {// 消息发送事件
            // websocket连接检查
            WebSocketService.actionCheck(mActivity);

            String message = message_et.getText().toString().trim();
            if (message.isEmpty()) {
                Toast.makeText(mActivity, ResUtil.getStringId(mActivity, "no_empty"), Toast.LENGTH_SHORT).show();
                return;
            }
            Logd.i("--->" + userStatuType + "," + customerId);
            if (userStatuType == StatuType.FAQ) {
                requestFqa(message);
            } else {
                // While chatting, messages go to the agent's id, and while queued they go to sys.
                // In CLOSING or FEEDBACK the socket's previous recipient stays unchanged.
                if (userStatuType == StatuType.CHATTING)
                    WebSocketService.changeMessageTo(customerId);
                else if (userStatuType == StatuType.WAITTING)
                    WebSocketService.changeMessageTo("sys");
                ChatMessageModel data = new ChatMessageModel();
                data.setData(message);
                // The time is in milliseconds. The timeout handler later finds this item by
                // exactly this value.
                data.setTime(System.currentTimeMillis());
                data.setType("text");
                data.setId(nextMsgId() + "");
                data.setSendStatu(MessageSendType.SENDING);
                data.setMessageType(MessageFromType.MYSELF);
                // Arming the timeout before the send means a quick echo already finds a queued
                // Message to remove.
                sendLoaclMessage(Integer.valueOf(data.getId()), CONNECTE_WAIT, data);// 当3000毫秒没有反馈时，处理为失败

                Logd.i("发送异步消息");
                // The same numeric id travels with the message, and the server's through_id echo
                // returns it.
                WebSocketService.sendMessage(message, "text", Integer.valueOf(data.getId()));// 发送消息
                adapter.addDatas(data);
            }
            // Clearing the field also grays and disables the button through the text watcher.
            message_et.setText(null);
            scrollToLastItem();
        } else if (viewId == ResUtil.getId(mActivity, "ilong_ac_send_picture_bt")) {// 发送或显示图片事件
            openSysGallery();
        } else if (viewId == ResUtil.getId(mActivity, "actionBar_iv_back")) {
            // Same exit path as the root's back key, plus hiding the keyboard.
            isRunBackground = true;
            hideInput();
            CSSDK.changeCustomerORChat(mActivity, this);
            if (leavePopwindow != null) {
                if (leavePopwindow.isShowing()) {
                    leavePopwindow.dismiss();
                }
            }

        } else if (viewId == ResUtil.getId(mActivity, "ilong_newsession_creat_bt")) {// 开启新的留言事件
            // Starts over with an empty list. msgNumb returns to 0 so paging restarts from the
            // beginning, the rating views are rebuilt, and the socket is started again.
            sendView.setVisibility(View.VISIBLE);
            newSession_bt.setVisibility(View.GONE);
            evaluateView.setVisibility(View.GONE);
            initEvaluate();
            adapter.clearData();
            msgNumb = 0;
            WebSocketService.actionStart(mActivity);// 连接WebSocket
        }
    }

    /**
     * 请求返回答案
     *
     * @param message
     */
    private void requestFqa(String message) {
        // The question bubble is added at once, before the search answers.
        FqaRequestModel fqaRequestModel = FqaRequestModel.creatRequest(message, MessageFromType.REQUEST);
        // The request's time is scaled by 1000, as the Tool.getTime-based stamps are elsewhere.
        fqaRequestModel.setTime(fqaRequestModel.getTime() * 1000L);
        adapter.addDatas(fqaRequestModel);
        String url = CSSDK.getInstance().getApiUrl() + "/QA/QASearch";
        Map<String, Object> params = new HashMap<>();
        params.put("token", CSSDK.getInstance().getToken());
        params.put("keyword", message);

        HttpUtil.newHttpsIntance(mActivity).httpsPost(mActivity, url, params, new JsonReqHandler(params, mActivity) {
            @Override
            public void ReqYes(Object reqObject, String content) {
                Logd.i("返回：" + content);
                ResponseModel responseModel = JSON.parseObject(content, ResponseModel.class);
                if (responseModel.getCode() == 200) {
                    Logd.i("----" + responseModel.getData().length());
                    // A data string exactly equal to "[]" means no match, and the configured
                    // NO_MATCH text is shown highlighted. Any other 200 payload is parsed as a
                    // list of FAQ entries.
                    if ("[]".equals(responseModel.getData())) {
                        SysReplyModel sysReplyModel = new SysReplyModel();
                        sysReplyModel.setContent(welcomeWords.getNO_MATCH());
                        sysReplyModel.setTime(Tool.getTime() * 1000L);// 增加上毫秒
                        sysReplyModel.setMessageType(MessageFromType.FQA_REPLY_NORESULT);
                        sysReplyModel.setLight(true);
                        adapter.addDatas(sysReplyModel);
                        scrollToLastItem();
                        return;
                    }

                    ArrayList<Fqa> fqas = (ArrayList<Fqa>) JSON.parseArray(responseModel.getData(), Fqa.class);
                    addFqa(fqas);
                    scrollToLastItem();
                } else if (responseModel.getCode() == 500) { // 没有faq
                    SysReplyModel sysReplyModel = new SysReplyModel();
                    sysReplyModel.setContent("");
                    sysReplyModel.setNoFaqs(true);
                    sysReplyModel.setTime(Tool.getTime() * 1000L);// 增加上毫秒
                    sysReplyModel.setMessageType(MessageFromType.FQA_REPLY_NORESULT);
                    sysReplyModel.setLight(true);
                    adapter.addDatas(sysReplyModel);
                    scrollToLastItem();
                } else {
                    Toast.makeText(mActivity, responseModel.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void ReqNo(Object reqObject, NetException exception) {
                Toast.makeText(mActivity, ResUtil.getStringId(mActivity, "network_anomaly"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 发送超时消息，以消息id作为what
     *
     * @param what
     * @param delytime
     * @param model
     */
    public void sendLoaclMessage(int what, int delytime, ChatMessageModel model) {
        // The message id is the what, so removeMessages(id) in pushHandlerMessage cancels exactly
        // this timeout, and handleMessage treats any non-negative what as a timed-out send.
        Message msg = new Message();
        msg.what = what;
        msg.obj = model;

        handler.sendMessageDelayed(msg, delytime);// 延迟，发送的信息如果没有反馈则取消该信息
    }

    final boolean mIsKitKat = Build.VERSION.SDK_INT >= 19;
    private LeavePopwindow leavePopwindow;

    /**
     * 打开系统相册
     */
    private void openSysGallery() {
        // The picked image comes back to onActivityResult under RESULT_LOAD_IMAGE.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        startActivityForResult(i, RESULT_LOAD_IMAGE);
    }

    /**
     * 展示留言
     */
    private void showLeave() {
        // Does nothing once the user has left, or while a prompt is already up, so repeated
        // askClose pushes do not stack windows.
        if (isRunBackground)
            return;
        if (leavePopwindow != null && leavePopwindow.isShowing()) {
            return;
        }
        leavePopwindow = new LeavePopwindow(mActivity);
        leavePopwindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        leavePopwindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        leavePopwindow.setTitle(welcomeWords.getEND_ASK());
        leavePopwindow.setLeaveOnclickListener(new LeavePopwindow.LeaveOnclick() {
            @Override
            public void OnPositive() {
                // Accepting the close moves to FEEDBACK, tells the server close and swaps the
                // input bar for the rating panel. The id -1 is skipped by the through_id handling.
                userStatuType = StatuType.FEEDBACK;
                WebSocketService.sendMessage("close", "close", -1);
                sendView.setVisibility(View.GONE);
                evaluateView.setVisibility(View.VISIBLE);
                leavePopwindow.dismiss();
                msgNumb++;
            }

            @Override
            public void OnNagetive() {
                // Declining returns to CHATTING and sends refuse, also with id -1; the input bar
                // stays.
                userStatuType = StatuType.CHATTING;
                WebSocketService.sendMessage("refuse", "close", -1);
                send_picture_bt.setVisibility(View.VISIBLE);
                leavePopwindow.dismiss();
                msgNumb++;
            }
        });
        leavePopwindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * @param original
     * @param onNext
     */
    public void compressImg(File original, Action1<? super File> onNext) {
        Logd.i("压缩");
        // Compression runs on the io scheduler and onNext runs on the main thread. Errors are only
        // printed, so no upload follows and the caller's 10-second timeout later marks the item
        // failed.
        Compressor.getDefault(mActivity).compressToFileAsObservable(original).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(onNext, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

    /**
     * 上传图片
     * @param path
     */
    public void uploadPictures(String msgId, String path) {
        // Adds a SENDING bubble with the local path, compresses and uploads the file, and arms a
        // 10-second timeout keyed by msgId. msgId must be numeric, because it is parsed with
        // Integer.valueOf.
        File file = new File(path);

        // GIFs are refused before any bubble or timeout is created.
        if (path.endsWith(".gif")) {// 如果是gif动画发送出错
            Toast.makeText(mActivity, ResUtil.getStringId(mActivity, "image_nogif"), Toast.LENGTH_SHORT).show();
            return;
        }

        if (path != null && (!path.isEmpty())) {
            ChatMessageModel data = new ChatMessageModel();
            data.setData(path);
            data.setTime(System.currentTimeMillis());
            data.setType("image");
            data.setId(msgId);
            data.setMessageType(MessageFromType.MYSELF);
            data.setSendStatu(MessageSendType.SENDING);
            adapter.addDatas(data);

            compressImg(file, new Action1<File>() {

                @Override
                public void call(File file) {
                    Logd.e("tag", "file upload success, length: " + file.length() / 1000 + "kb");
                    Logd.e("tag", file.getAbsolutePath());
                    // Runs after compression finishes, using the compressed file and the bubble's
                    // id.
                    doUploadImg(Integer.valueOf(data.getId()), file);
                }
            });

            sendLoaclMessage(Integer.valueOf(data.getId()), 10000, data);
            scrollToLastItem();

            imgUrls.add("file://" + path);

        } else {
            Toast.makeText(mActivity, ResUtil.getStringId(mActivity, "image_upfail"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 上传图片并发送图片消息
     * @param id
     * @param file
     */
    private void doUploadImg(final int id, File file) {
        // Posts the compressed file to /Ticket/uploadImg. On a 200 reply, the data field is the
        // remote address, sent over the socket as an image message with the same id, so its echo
        // clears the timeout from uploadPictures.
        Map<String, Object> param = new HashMap<>();
        param.put("pic", file);
        param.put("token", CSSDK.getInstance().getToken());

        HttpUtil.newHttpsIntance(mActivity).httpsPost(mActivity,CSSDK.getInstance().getApiUrl() + "/Ticket/uploadImg",param,new JsonReqHandler(param, mActivity) {
                    @Override
                    public void ReqYes(Object reqObject, String content) {
                        if (content.isEmpty())
                            return;
                        Logd.i("提交文件返回数据：" + content);
                        try {
                            org.json.JSONObject object = new org.json.JSONObject(content);
                            int code = object.getInt("code");
                            // A non-200 code only shows the server message; the pending timeout
                            // then marks the bubble failed.
                            if (code != 200) {
                                Toast.makeText(mActivity, object.getString("msg"), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            String imageUrl = object.getString("data");// 图片地址
                            // The recipient is chosen by phase, the same way text sends choose it.
                            if (userStatuType == StatuType.CHATTING)
                                WebSocketService.changeMessageTo(customerId);// 修改消息发送对象
                            else if (userStatuType == StatuType.WAITTING)
                                WebSocketService.changeMessageTo("sys");// 修改消息发送对象
                            WebSocketService.sendMessage(imageUrl, "image", id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void ReqNo(Object reqObject, NetException exception) {
                        if (exception != null) {
                            Logd.e("ImJsonHttpResponseHandler", exception.getMessage());
                            Toast.makeText(mActivity, ResUtil.getStringId(mActivity, "network_anomaly"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    /**
     * 隐藏软键盘
     */
    @SuppressLint("NewApi")
    public void hideInput() {
        InputMethodManager inputMethodManager = (InputMethodManager) mActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only when the input method reports it is active.
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(message_et.getApplicationWindowToken(), 0);
        }
    }

    ArrayList<String> imgUrls = new ArrayList<>();

    /**
     * 点击图片查看大图
     *
     * @param view
     * @param data
     */
    @Override
    public void chatImageOnClik(View view, ChatMessageModel data) {
        Intent intent = new Intent(mActivity, ImagePagerActivity.class);

        intent.putExtra("image_urls", imgUrls);
        Logd.i("data.getData():" + data.getData());
        int index = imgUrls.lastIndexOf(data.getData());
        if (index == -1)
            index = imgUrls.lastIndexOf("file://" + data.getData());

        Logd.e(TAG, "data：" + data.getData());
        Logd.e(TAG, "index：" + index);

        intent.putExtra("image_index", index);
        mActivity.startActivity(intent);
    }

    /**
     * 点击重新发送
     *
     * @param view
     * @param position
     * @param data
     */
    @Override
    public void sendFailOnclick(View view, int position, ChatMessageModel data) {
        // Resends a failed message as a new one. The stored copy is deleted by its old time, the
        // row is removed, and the message gets a fresh time and id.
        Logd.i("重新发送数据：" + Json.ObjToString(data));

        // Runs before setTime below, so the deletion uses the time under which the handler stored
        // the message.
        updateErrorMsgState(String.valueOf(data.getTime()), data.getData());

        adapter.deleteIndexData(position);
        adapter.deleteIndexView(position);
        data.setTime(System.currentTimeMillis());// 重新设置发送时间
        data.setSendStatu(MessageSendType.SENDING);//
        data.setId(nextMsgId() + "");
        // Text is re-added and resent directly, with a 10-second timeout rather than
        // CONNECTE_WAIT.
        if (data.getType().equals("text")) {
            adapter.addDatas(data);
            WebSocketService.sendMessage(data.getData(), data.getType(), Integer.valueOf(data.getId()));
            scrollToLastItem();

            sendLoaclMessage(Integer.valueOf(data.getId()), 10000, data);
        } else if (data.getType().equals("image")) {
            try {
                imgUrls.remove("file://" + data.getData());
                uploadPictures(nextMsgId() + "", data.getData());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logd.i("sendLoaclMessage：" + data.getId());
    }

    /**
     * 如果没有解决，则申请人工客服
     *
     * @param isSolve
     * @param fqaId
     */
    @Override
    public void replySolve(boolean isSolve, String fqaId) {
        // Not solved: /Chat/start opens a ticket, the phase becomes WAITTING, the socket
        // reconnects, and the configured greeting appears as a service message. Solved: the FAQ is
        // recorded as helpful.
        if (!isSolve) {
            Map<String, Object> params = new HashMap<>();
            params.put("token", CSSDK.getInstance().getToken());

            HttpUtil.newHttpsIntance(mActivity).httpsGet(mActivity, CSSDK.getInstance().getApiUrl() + "/Chat/start",
                    params, new JsonReqHandler(params, mActivity) {
                        @Override
                        public void ReqYes(Object reqObject, String content) {
                            Logd.i("replySolve:" + content);
                            ResponseModel responseModel = JSON.parseObject(content, ResponseModel.class);
                            if (responseModel.getCode() == 200) {
                                // The response data is the new ticket id, which a later rating
                                // submits.
                                ticketId = responseModel.getData();
                                userStatuType = StatuType.WAITTING;
                                send_picture_bt.setVisibility(View.VISIBLE);
                                WebSocketService.actionReconnect(mActivity);
                                adapter.clearLight();// 去除高亮
                                addCSMessage(welcomeWords.getMESSAGE());// 增加客服欢迎消息
                            }
                        }

                        @Override
                        public void ReqNo(Object reqObject, NetException exception) {
                            Toast.makeText(mActivity, ResUtil.getStringId(mActivity, "network_anomaly"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            sendFaqEvaluate(fqaId);
            adapter.clearLight();
        }
    }

    /**
     * 发送faq有用的评价
     *
     * @param id
     */
    private void sendFaqEvaluate(String id) {
        // Posts helpful=1 for the FAQ id. On a 200 code the input bar gives way to the new-session
        // button; failures change nothing.
        String url = CSSDK.getInstance().getApiUrl() + "/QA/helpful";
        Map<String, Object> params = new HashMap<>();
        params.put("token", CSSDK.getInstance().getToken());
        params.put("id", id);
        params.put("helpful", "1");
        HttpUtil.newHttpsIntance(mActivity).httpsPost(mActivity, url, params, new JsonReqHandler(params, mActivity) {
            @Override
            public void ReqYes(Object reqObject, String content) {
                JSONObject jsonObject = JSON.parseObject(content);
                String code = jsonObject.getString("code");
                if (code.equals("200")) {
                    newSession_bt.setVisibility(View.VISIBLE);
                    sendView.setVisibility(View.GONE);
                }
            }

            @Override
            public void ReqNo(Object reqObject, NetException exception) {
            }
        });
    }

    /**
     * 提交评价
     *
     * @param id
     * @param callback
     */
    private void submitEva(String id, final QACallback callback) {
        // A repeat click too soon after the last one returns without calling the callback, so
        // neither of the caller's branches runs.
        if (Tool.isFastClick()) {
            return;
        }

        float score = starBar.getStarMark();
        String url = CSSDK.getInstance().getApiUrl() + "/Ticket/feedback";
        Map<String, Object> params = new HashMap<>();
        params.put("token", CSSDK.getInstance().getToken());
        params.put("id", id);
        // The float mark is truncated to an int for the request.
        params.put("score", (int) score);

        String feedback = "";
        // Score 1 needs at least one chosen reason. The reasons are joined with commas, so
        // ["a","b"] becomes "a,b". Scores 2 and 3 send no feedback field.
        if (score == 1) {
            // 最差
            if (evaluateAdapter.getSeletedFeed() == null || evaluateAdapter.getSeletedFeed().size() == 0) {
                Toast.makeText(mActivity, ResUtil.getStringId(mActivity, "evaluate_choice"), Toast.LENGTH_LONG)
                        .show();
                return;
            } else {
                // 拼结字符串
                for (String s : evaluateAdapter.getSeletedFeed()) {
                    if (!feedback.equals("")) {
                        feedback = feedback + "," + s;
                    } else {
                        feedback = s;
                    }
                }
                params.put("feedback", feedback);
            }

        }

        LoadingDialogHelper.startProgressDialog(mActivity);
        HttpUtil.newHttpsIntance(mActivity).httpsPost(mActivity, url, params, new JsonReqHandler(params, mActivity) {
            @Override
            public void ReqYes(Object reqObject, String content) {
                Logd.i(content);
                JSONObject jsonObj = JSON.parseObject(content);
                int code = jsonObj.getIntValue("code");
                // On success this hides the panel, shows the new-session button and returns the
                // phase to FAQ before the caller's callback runs.
                if (code == 200) {
                    evaluateView.setVisibility(View.GONE);
                    newSession_bt.setVisibility(View.VISIBLE);
                    userStatuType = StatuType.FAQ;
                    callback.onSuccess("");
                } else {
                    callback.onFail("");
                }

                LoadingDialogHelper.stopProgressDialog();
            }

            @Override
            public void ReqNo(Object reqObject, NetException exception) {
                exception.printStackTrace();
                LoadingDialogHelper.stopProgressDialog();
                Toast.makeText(mActivity, ResUtil.getStringId(mActivity, "network_anomaly"), Toast.LENGTH_SHORT).show();
                callback.onFail("");
            }
        });
    }

    /**
     * Hides the message area of the shared action bar and routes the back icon to onClick.
     */
    private void dealTitle(View v) {
        // 获取页面标题与返回图标
        TextView title = (TextView) v.findViewById(ResUtil.getId(mActivity, "actionBar_tv_title"));
        ImageView ivBack = (ImageView) v.findViewById(ResUtil.getId(mActivity, "actionBar_iv_back"));
        RelativeLayout rl = (RelativeLayout) v.findViewById(ResUtil.getId(mActivity, "actionBar_rl_msg"));
        rl.setVisibility(View.GONE);
        title.setText(ResUtil.getStringId(mActivity, "actionbar_title"));
        ivBack.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the keyboard whenever the page pauses.
        hideInput();
        Logd.e(TAG, "onPause calling....");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        Logd.d(TAG, "hidden=" + hidden);

        // 小红点初始化
        MsgHelper.getInstance().clearMsgNumb();
        MsgHelper.getInstance().notifyFragment();

        try {
            // Hiding the page closes the keyboard. Showing it again makes the root focusable, then
            // re-checks the phase, because pushes may have changed it while the page was hidden.
            if (hidden) {
                isTopActivity = false;
                message_et.clearFocus();
                softKeyboard.closeSoftKeyboard();
            } else {
                isTopActivity = true;
                getView().setFocusableInTouchMode(true);
                getView().requestFocus();

                if (userStatuType == StatuType.CLOSING) {
                    Logd.i("closing");
                    // Dismissing first matters: showLeave returns early while a prompt is showing,
                    // and a fresh prompt is wanted here.
                    if (leavePopwindow != null) {
                        if (leavePopwindow.isShowing()) {
                            leavePopwindow.dismiss();
                        }
                    }
                    showLeave();
                } else if (userStatuType == StatuType.FEEDBACK) {
                    sendView.setVisibility(View.GONE);
                    evaluateView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the left flag and reinstalls the root back-key handler.
        isTopActivity = true;
        isRunBackground = false;
        getFocus();
        Logd.e(TAG, "onResume calling...");
    }

    /**
     * 添加状态消息
     *
     * @param noteString
     */
    private void addNote(String noteString) {
        // Adds a centred status line. It gets a counter id and is already marked sent, because it
        // never waits for an echo.
        ChatMessageModel data = new ChatMessageModel();
        data.setMessageType(MessageFromType.NOTE);
        data.setData(noteString);
        data.setTime(Tool.getTime() * 1000L);
        data.setId(nextMsgId() + "");
        data.setSendStatu(MessageSendType.SUCEESS);
        adapter.addDatas(data);
    }

    /**
     * 键盘是否显示，显示则置顶
     *
     * @param root
     */
    private void controlKeyboardLayout(final View root) {
        // Listens for global layout changes on root and compares the window's visible frame with
        // the root view's height.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            private Rect rect;

            @Override
            public void onGlobalLayout() {
                rect = new Rect();
                // 获取root在窗体的可视区域
                root.getWindowVisibleDisplayFrame(rect);
                // 获取root在窗体的不可视区域高度(被其他View遮挡的区域高度)
                int rootInVisibleHeigh = root.getRootView().getHeight() - rect.bottom;// 键盘的高度
                // More than 100 px hidden below the visible frame is treated as an open keyboard.
                if (rootInVisibleHeigh > 100) {// 根据不可视区域高度判断键盘是否显示
                    if (isKeyBoardShow)
                        return;
                    isKeyBoardShow = true;
                    int[] location = new int[2];
                    sendView.getLocationInWindow(location);// 获取在当前窗口内的绝对的坐标
                    // Scrolls root by how far the send bar's bottom lies below the visible bottom.
                    // A bar at y=1700 with height 120 over a visible bottom of 1100 gives 720 px.
                    final int srollHeight = location[1] + sendView.getHeight() - rect.bottom;
                    Logd.i("srollHeight=" + srollHeight);

                    root.scrollTo(0, srollHeight);

                    scrollToLastItem();

                } else {
                    // When the keyboard closes, the reset to 0 waits 50 ms, letting the window
                    // finish resizing first.
                    isKeyBoardShow = false;
                    // 键盘隐藏后将root滚动回初始位置
                    root.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            root.scrollTo(0, 0);
                        }
                    }, 50);

                }

            }
        });
    }

    /**
     * Request code for the gallery pick.
     */
    private static int RESULT_LOAD_IMAGE = 0x01;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logd.i("拿到图片" + data);
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == mActivity.RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            // get path
            String picturePath = Tool.uriToPath(mActivity, selectedImage);

            File file = new File(picturePath);

            // A zero-length file is rejected before any upload; File.length also reports 0 for a
            // path that does not exist.
            if (file.length() == 0) {
                // 防止用户选择的图片出现问题
                Toast.makeText(mActivity, ResUtil.getStringId(mActivity, "image_question"), Toast.LENGTH_SHORT).show();
                return;
            } else
                uploadPictures(nextMsgId() + "", picturePath);

        }
    }


    @Override
    public void onDestroy() {
        Logd.i("onDestroy");
        // Removes the chat notification when the fragment is destroyed.
        Tool.removeNotification(mActivity);
        super.onDestroy();
    }


    @Override
    public void pushHandlerMessage(ChatMessageModel message) {
        if (message.getType().equals("text")) {
            // Text from sys is counted in msgNumb but not shown.
            if (!message.getFrom().equals("sys")) {
                Logd.i(message.toString());
                adapter.addDatas(message);
                scrollToLastItem();
            }
            msgNumb++;
        } else if (message.getType().equals("through_id")) {
            if (message.getData().isEmpty())
                return;

            // through_id carries the id of an acknowledged outgoing message. A non-numeric value
            // throws NumberFormatException.
            int echoedId = Integer.parseInt(message.getData());// 返回达到的消息状态
            // Negative ids, as used for close and refuse, are skipped. Otherwise the timeout is
            // removed and the item with the same string id turns SUCEESS.
            if (echoedId >= 0) {
                handler.removeMessages(echoedId);// 移除handler消息队列，防止超时事件执行
                for (Object o : adapter.getDatas()) {
                    if (o instanceof ChatMessageModel && message.getData().equals(((ChatMessageModel) o).getId()))
                        adapter.upLoadStatu(adapter.getDatas().indexOf(o), MessageSendType.SUCEESS);
                }
                Logd.i("更新数据：" + echoedId);
                msgNumb++;
                scrollToLastItem();
            }
        } else if (message.getType().equals("image")) {
            // Pushed images without an http prefix get imgHead, as history images do, and the
            // address is added to the pager list.
            if (!message.getData().startsWith("http")) {
                message.setData(imgHead + message.getData());
            }
            adapter.addDatas(message);
            msgNumb++;
            imgUrls.add(message.getData());// 添加图片地址
            scrollToLastItem();
        } else if (message.getType().equals("ping")) {
            // 心跳消息不处理
        } else if (message.getType().equals("bind")) {
            scrollToLastItem();
        } else if (message.getType().equals("connect")) {
            // An agent has taken the chat. Its id becomes the recipient for later sends, and
            // pictures are allowed.
            customerId = message.getFrom();
            userStatuType = StatuType.CHATTING;
            send_picture_bt.setVisibility(View.VISIBLE);

        } else if (message.getType().equals("close")) {
            // close ends the session and shows the rating panel. askClose moves to CLOSING and
            // opens the prompt. Any close push hides the picture button.
            String closeString = message.getData();
            if (closeString.equals("close")) {// 结束会话
                sendView.setVisibility(View.GONE);
                evaluateView.setVisibility(View.VISIBLE);
                userStatuType = StatuType.FEEDBACK;
            } else if (closeString.equals("askClose")) {
                userStatuType = StatuType.CLOSING;
                msgNumb++;
                showLeave();
            } else {
                Logd.i(closeString);
            }
            send_picture_bt.setVisibility(View.GONE);
        }

    }

    @Override
    public void pushChatStatus(boolean showFqa, boolean getHistory, StatuModel statuModel) {
        // A null status stops the loading dialog and only shows a network toast. Otherwise the
        // ids, the phase and the ticket come from the pushed model, and the visible panels follow
        // the phase.
        if (statuModel == null) {
            LoadingDialogHelper.stopProgressDialog();
            Tool.showToast(mActivity, ResUtil.getStringId(mActivity,"network_anomaly"));
            return;
        }

        /**
         * 当前状态如果是常见问题.则#发送文本消息,#发送图片能力
         */
        customerId = statuModel.getData().getTo();
        myImId = statuModel.getData().getFrom();
        // Pictures are allowed in every phase except FAQ, which hides the button again just below.
        send_picture_bt.setVisibility(View.VISIBLE);
        Logd.i(customerId + "," + myImId);
        userStatuType = statuModel.getStatuType();
        // 如果为常见问题，返回系统常见问题
        if (userStatuType == StatuModel.StatuType.FAQ) {
            Logd.d(TAG, "FAQ1111111111111" + showFqa);
            // The FAQ card is added only when the caller asks for it.
            if (showFqa) {
                addFqa(statuModel.getData().getList());
            }
            send_picture_bt.setVisibility(View.GONE);
        } else if (userStatuType == StatuType.WAITTING) {
            ticketId = statuModel.getData().getData();
            Logd.i("--WAITTING-");
        } else if (userStatuType == StatuType.CHATTING) {
            ticketId = statuModel.getData().getData();
            Logd.i("--CHATTING-");
        } else if (userStatuType == StatuType.CLOSING) {
            ticketId = statuModel.getData().getData();
            // A session waiting to close shows the close prompt at once, unless the page has been
            // left.
            showLeave();
        } else if (userStatuType == StatuType.FEEDBACK) {
            ticketId = statuModel.getData().getData();
            sendView.setVisibility(View.GONE);
            evaluateView.setVisibility(View.VISIBLE);
        }

        // The history request uses the customerId set just above as sid.
        if (getHistory) {
            getIMhistory(msgNumb, customerId, new QACallback() {

                @Override
                public void onSuccess(Object object) {
                    Logd.i("获取用户状态");
                    if ("".equals(object)) {
                        Logd.i("没有获取到历史记录");
                    }

                    scrollToLastItem();
                }

                @Override
                public void onFail(Object object) {
                    Logd.i(object + "");
                }
            });
        }

        LoadingDialogHelper.stopProgressDialog();
        // Until this point, pull-to-refresh re-runs initData instead of loading history.
        isInitOver = true;
    }

    @Override
    public void refreshHistory() {
        refreshHistoryMsg();
    }

    /**
     * Empties the list and resets paging, so the next history load starts at offset 0 and merges
     * the stored failed messages again.
     */
    private void refreshHistoryMsg() {
        System.out.println("--------------------------------");
        msgNumb = 0;
        isFirst = true;
        adapter.clearData();
    }

    @Override
    public void reSendOldMsg() {

    }

    @Override
    public void saveErrorMsg(ChatMessageModel model) {
        // Stores a timed-out message so it survives until resent.
        chatDao.saveChatMessage(model);
    }

    @Override
    public void updateErrorMsgState(String time, String data) {
        Log.e(TAG, "updateErrorMsgState" + time);
        // Rows are selected by the time column alone; the data argument does not narrow the
        // deletion.
        chatDao.delChatMessage(new String[] {"time"}, new String[]{time});
    }

    private List<ChatMessageModel> getErrorMsg() {
        // Every stored message comes back marked FAIL, so its row offers a resend. The stored time
        // field is passed back through setTime.
        List<ChatMessageModel> datas = chatDao.getAllMessage();
        int size = datas.size();
        System.out.println(size + "<-size");
        for (int i = 0; i < size; i++) {
            datas.get(i).setSendStatu(MessageSendType.FAIL);
            datas.get(i).setTime(datas.get(i).time);
            Logd.i(datas.get(i).toString());
        }
        return datas;
    }

    private List<ChatMessageModel> getErrorMsg(String id, String data) {
        return chatDao.getChatMessages(id, data);
    }

    /**
     * Linear search by exact timestamp over MessageModel items. It returns the index of the first
     * match, or 0 when none matches.
     */
    private int getMsgPosition(long timeStamp) {
        for (Object o : adapter.getDatas()) {
            if ((o instanceof MessageModel)){
                MessageModel modle = (MessageModel)o;
                if (modle.getTime() == timeStamp) {
                    Log.e(TAG, adapter.getDatas().indexOf(o) + "");
                    return adapter.getDatas().indexOf(o);
                }
            } else {
                Log.e(TAG, "非MessageModel类型");
            }

        }
        Log.e(TAG, "有问题！！！！");
        return 0;
    }
    /**
     * Static, so ids keep rising across fragment instances in the process and are not reset by
     * refreshHistoryMsg. The first id handed out is 1.
     */
    private static int msgId = 0;

    private int nextMsgId() {
        return ++msgId;
    }


}
