/*
 * Keeps the SDK's process-wide state in one lazily created instance: the application context, a
 * weak reference to the last activity passed in, the sign-in token and named fragment listeners.
 * getInstance(Context) must run before anything that reads context (the URL getters, the token
 * request), because context stays null until then. showCustomer registers the connectivity
 * receiver once per application context and starts CustomerActivity. switchAccount and onDestroy
 * both stop the socket service, drop the token and unregister that receiver. changeCustomerORChat
 * flips between MainFragment and a ChatFragment that is added on first use.
 */
package com.dalnovo;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalnovo.activity.CustomerActivity;
import com.dalnovo.fragment.ChatFragment;
import com.dalnovo.fragment.MainFragment;
import com.dalnovo.inf.FragmentListener;
import com.dalnovo.inf.JsonReqHandler;
import com.dalnovo.inf.QACallback;
import com.dalnovo.inf.UnReadMsgListener;
import com.dalnovo.model.NetException;
import com.dalnovo.net.ConnectionChangeReceiver;
import com.dalnovo.service.WebSocketService;
import com.dalnovo.tool.ResUtil;
import com.dalnovo.tool.http.HttpUtil;
import com.dalnovo.utils.Logd;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Entry point of the customer-service SDK.
 */
public class CSSDK {
    /**
     * Created on the first getInstance call; every static entry point below goes through it.
     */
    private static CSSDK instance;
    private static UnReadMsgListener unReadMsgListener;
    /**
     * Non-null only while the receiver is registered; comparing it with sdk.context lets
     * showCustomer register at most once per application context and lets stop unregister only
     * what was registered.
     */
    private static Context receiverContext; // the context the ConnectionChangeReceiver is registered with

    /**
     * Called each time changeCustomerORChat shows the chat, never when it goes back to
     * MainFragment; may be null.
     */
    public static OnViewListener mListener;

    private Context context;
    /**
     * Starts empty, so the get() in getToken gives null until getInstance(Context) has received an
     * Activity; being weak, it does not keep a finished activity in memory.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    /**
     * Set only by a successful getToken request and cleared by stop; other requests read it
     * through getToken().
     */
    private String token;
    /**
     * Keyed by name; adding a listener under a name already present replaces the earlier one.
     */
    private final Map<String, FragmentListener> listeners = new HashMap<>();

    public interface OnViewListener {
        void onChanged();
    }

    public static synchronized CSSDK getInstance() {
        if (instance == null) {
            instance = new CSSDK();
        }
        return instance;
    }

    /**
     * Replaces the stored context with the application context on every call; the activity
     * reference changes only when the argument is an Activity.
     */
    public static CSSDK getInstance(Context context) {
        CSSDK sdk = getInstance();
        sdk.context = context.getApplicationContext();
        if (context instanceof Activity) {
            sdk.activityRef = new WeakReference<>((Activity) context);
        }
        return sdk;
    }

    /**
     * Looks up the string resource named cs_api_url at run time, so context must already be set.
     */
    public String getApiUrl() {
        return context.getString(ResUtil.getStringId(context, "cs_api_url"));
    }

    public String getSocketUrl() {
        return context.getString(ResUtil.getStringId(context, "cs_socket_url"));
    }

    public String getToken() {
        return token;
    }

    /**
     * Signs the account in: onSuccess gets the token, onFail the server's msg or the NetException.
     */
    public void getToken(String appid, String gameid, String uid, String channel, String appkey, String serverid,
                         String rolename, String roleid, String rolelevel, String language,
                         final QACallback callback) {
        // Body of the POST to the API URL plus /User/getToken; the same map is also handed to the
        // JsonReqHandler.
        Map<String, Object> params = new HashMap<>();
        params.put("appid", appid);
        params.put("gameid", gameid);
        params.put("uid", uid);
        params.put("channel", channel);
        params.put("appkey", appkey);
        params.put("serverid", serverid);
        params.put("rolename", rolename);
        params.put("roleid", roleid);
        params.put("rolelevel", rolelevel);
        params.put("language", language);
        // Null when no Activity has been passed to getInstance(Context) or the referenced one has
        // been collected.
        Activity activity = activityRef.get();
        HttpUtil.newHttpsIntance(activity).httpsPost(activity, getApiUrl() + "/User/getToken", params,
                new JsonReqHandler(params, activity) {
                    @Override
                    public void ReqYes(Object reqObject, String content) {
                        Logd.i("/User/getToken: " + content);
                        JSONObject json = JSON.parseObject(content);
                        // Only a parsed object with code 200 counts: {"code":200,"data":"abc"}
                        // stores abc as the token and passes it to onSuccess, while
                        // {"code":401,"msg":"x"} passes x to onFail.
                        if (json != null && json.getIntValue("code") == 200) {
                            token = json.getString("data");
                            callback.onSuccess(token);
                        } else {
                            // When the content does not parse to an object, the raw text goes to
                            // onFail instead of a message.
                            callback.onFail(json == null ? content : json.getString("msg"));
                        }
                    }

                    @Override
                    public void ReqNo(Object reqObject, NetException exception) {
                        callback.onFail(exception);
                    }
                });
    }

    /**
     * Static, so each call replaces the listener for every screen that reads getUnReadMsgListener.
     */
    public static void showCustomer(Activity activity, UnReadMsgListener listener) {
        CSSDK sdk = getInstance(activity);
        unReadMsgListener = listener;
        // Registers the shared receiver only if it is not already registered on this application
        // context, so repeated calls do not register it twice.
        if (receiverContext != sdk.context) {
            sdk.context.registerReceiver(ConnectionChangeReceiver.getInstance(),
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            receiverContext = sdk.context;
        }
        activity.startActivity(new Intent(activity, CustomerActivity.class));
    }

    public static UnReadMsgListener getUnReadMsgListener() {
        return unReadMsgListener;
    }

    public static void switchAccount(Activity activity) {
        stop(activity);
    }

    public static void onDestroy(Activity activity) {
        stop(activity);
    }

    /**
     * Shared by switchAccount and onDestroy: stops the socket service, forgets the token and
     * unregisters the receiver only if it was registered on this context; receiverContext is reset
     * either way, so the next showCustomer registers again.
     */
    private static void stop(Activity activity) {
        WebSocketService.actionStop(activity);
        CSSDK sdk = getInstance(activity);
        sdk.token = null;
        if (receiverContext == sdk.context) {
            sdk.context.unregisterReceiver(ConnectionChangeReceiver.getInstance());
        }
        receiverContext = null;
    }

    /**
     * Hides the given fragment and shows the other of MainFragment and ChatFragment.
     */
    public static void changeCustomerORChat(Activity activity, Fragment fragment) {
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ts = fm.beginTransaction();
        ts.hide(fragment);
        // Leaving the chat only hides it, so the chat fragment and its state stay for the next
        // switch.
        if (fragment instanceof ChatFragment) {
            ts.show(MainFragment.instance);
        } else {
            // Showing the chat lets its close prompts show again; leaving it must not.
            if (mListener != null) {
                mListener.onChanged();
            }
            String tag = ChatFragment.class.getName();
            // Found by its class-name tag, so the chat is added at most once per fragment manager;
            // later switches just show it.
            Fragment chat = fm.findFragmentByTag(tag);
            if (chat == null) {
                chat = new ChatFragment();
                // Added into the container found by the resource name fl_view.
                ts.add(ResUtil.getId(activity, "fl_view"), chat, tag);
            }
            ts.show(chat);
        }
        // The hide and the show take effect together in this one transaction.
        ts.commit();
    }

    public void addListener(String name, FragmentListener listener) {
        listeners.put(name, listener);
    }

    public void notifyDestroy(String name) {
        FragmentListener listener = listeners.get(name);
        if (listener != null) {
            listener.onDestroy(name);
        }
    }
}
