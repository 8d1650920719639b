/*
 * Runs the chat socket from a started service: the static actionX helpers send Intents to
 * onStartCommand, which opens, replaces or closes one static WebSocketClient. Once the socket
 * opens, the client sends a bind frame carrying the SDK token. The startPending flag links an
 * ACTION_START to that socket's later bind answer, so the status is pushed with start true, and
 * onClose reports a start that never got its answer. Outgoing frames go through sendMessage to the
 * address changeMessageTo last set. Incoming text or image frames not from "sys" raise the unread
 * count unless the chat screen is showing.
 */
package com.dalnovo.service;

import android.app.Activity;
import android.app.Fragment;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalnovo.CSSDK;
import com.dalnovo.activity.CustomerActivity;
import com.dalnovo.fragment.ChatFragment;
import com.dalnovo.inf.JsonReqHandler;
import com.dalnovo.model.ChatMessageModel;
import com.dalnovo.model.NetException;
import com.dalnovo.model.StatuModel;
import com.dalnovo.model.em.MessageFromType;
import com.dalnovo.tool.http.HttpUtil;
import com.dalnovo.utils.ChatHelper;
import com.dalnovo.utils.Logd;
import com.dalnovo.utils.MsgHelper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Owns the chat socket. Every frame goes to ChatHelper as a ChatMessageModel; after the "bind" answer
 * the chat status is read and handed to ChatHelper too.
 */
public class WebSocketService extends Service {
    private static final String TAG = "WebSocketService";
    private static final String ACTION_START = "com.dalnovo.service.START";
    private static final String ACTION_STOP = "com.dalnovo.service.STOP";
    private static final String ACTION_CONNECT = "com.dalnovo.service.CONNECT";
    private static final String ACTION_RECONNECT = "com.dalnovo.service.RECONNECT";
    private static final String ACTION_CHECK = "com.dalnovo.service.CHECK";

    /**
     * Static and volatile so the socket callbacks, the service and the static senders all see the
     * current client; open and close replace it under the class lock.
     */
    private static volatile WebSocketClient client;
    /**
     * Put into every outgoing frame; it starts as "sys" and keeps the last value changeMessageTo
     * set, across reconnects.
     */
    private static volatile String currentTo = "sys";
    // A start is waiting for "bind": its status then shows the FAQs and loads the history.
    private static volatile boolean startPending = false;

    public static void actionStart(Context context) {
        action(context, ACTION_START);
    }

    public static void actionStop(Context context) {
        // Cleared before closing, so the closing socket's onClose does not report a failed start.
        startPending = false;
        // Closes at once on the caller's thread; the stop intent closes again, which does nothing
        // because client is then null.
        close();
        action(context, ACTION_STOP);
    }

    public static void actionConnect(Context context) {
        action(context, ACTION_CONNECT);
    }

    public static void actionReconnect(Context context) {
        action(context, ACTION_RECONNECT);
    }

    public static void actionCheck(Context context) {
        action(context, ACTION_CHECK);
    }

    private static void action(Context context, String action) {
        // Every action goes through startService, so the work runs in onStartCommand on the main
        // thread.
        context.startService(new Intent(context, WebSocketService.class).setAction(action));
    }

    /**
     * Sends a frame if the socket is open; otherwise the message is dropped (the caller's timeout marks it failed).
     */
    public static void sendMessage(String content, String type, int id) {
        // The volatile field is read once, so a concurrent close cannot null it between the check
        // and the send.
        WebSocketClient c = client;
        if (c == null || !c.isOpen()) {
            Logd.e(TAG, "socket not open, not sent: " + id);
            return;
        }
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("data", content);
        json.put("to", currentTo);
        // onMessage reads the same key from incoming frames into the message id.
        json.put("through_id", id);
        // isOpen can turn false after the check; send then throws WebsocketNotConnectedException,
        // which is caught and logged just like a closed socket.
        try {
            c.send(json.toJSONString());
        } catch (WebsocketNotConnectedException e) {
            Logd.e(TAG, "socket closed, not sent: " + id);
        }
    }

    public static void changeMessageTo(String to) {
        // Only frames sent after this call use the new address.
        currentTo = to;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch below, so only
        // CSSDK.getInstance runs.
        String action = intent == null ? null : intent.getAction();
        Logd.i(TAG, "onStartCommand " + action);
        if (ACTION_STOP.equals(action)) {
            startPending = false;
            close();
            // stopSelf(startId) stops the service only if no newer start command has arrived since
            // this one.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Called with this service's context before any branch that reads the socket URL or token
        // through CSSDK.getInstance().
        CSSDK.getInstance(this);
        if (ACTION_START.equals(action)) {
            // With an open socket the status is read at once; otherwise startPending lets the new
            // socket's bind answer do it.
            if (client != null && client.isOpen()) {
                requestStatus(true);
            } else {
                startPending = true;
                open();
            }
        } else if (ACTION_RECONNECT.equals(action)) {
            // Reconnect always replaces the socket, even one that is open.
            open();
        } else if (ACTION_CONNECT.equals(action) || ACTION_CHECK.equals(action)) {
            // A socket still connecting is neither closed nor closing, so connect and check leave
            // it alone and open only when there is no usable socket.
            if (client == null || client.isClosed() || client.isClosing()) {
                open();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Closes the current socket, if any, and opens a new one.
    private static synchronized void open() {
        // Closing first keeps at most one live client; late callbacks of the old one see client !=
        // this and stop.
        close();
        // The URL is read from the SDK on every open, so a changed URL applies on the next open;
        // URI.create throws IllegalArgumentException on a malformed one.
        client = new Client(URI.create(CSSDK.getInstance().getSocketUrl()));
        // connect returns at once and runs the handshake on its own thread, where onOpen or
        // onClose later follow.
        client.connect();
    }

    private static synchronized void close() {
        if (client != null) {
            // close is asynchronous; this client's onClose arrives after the field is nulled, so
            // its client == this check fails and no failed start is pushed.
            client.close();
            client = null;
        }
    }

    /**
     * Reads /Chat/status and hands it to ChatHelper; null when it could not be read.
     */
    private static void requestStatus(final boolean start) {
        Map<String, Object> params = new HashMap<>();
        // The same token sent in the bind frame authenticates this HTTP call.
        params.put("token", CSSDK.getInstance().getToken());
        Activity activity = CustomerActivity.instance;
        HttpUtil.newHttpsIntance(activity).httpsGet(activity, CSSDK.getInstance().getApiUrl() + "/Chat/status", params,
                new JsonReqHandler(params, activity) {
                    @Override
                    public void ReqYes(Object reqObject, String content) {
                        Logd.i(TAG, "/Chat/status: " + content);
                        StatuModel statuModel = null;
                        try {
                            // fastjson errors are caught, so a malformed body becomes a null
                            // status instead of an escaping exception.
                            statuModel = JSON.parseObject(content, StatuModel.class);
                        } catch (Exception e) {
                            Logd.e(TAG, "bad status: " + e);
                        }
                        // Only code 200 counts, e.g. a body with code 401 parses but is pushed as
                        // null.
                        boolean ok = statuModel != null && statuModel.getCode() == 200;
                        // start fills both flags, so a bind without a pending start pushes (false,
                        // false, status).
                        ChatHelper.getInstance().pushChatStatus(start, start, ok ? statuModel : null);
                    }

                    @Override
                    public void ReqNo(Object reqObject, NetException exception) {
                        // A network failure pushes null with the same flags, so ChatHelper sees
                        // one failure path for a bad body and for no answer.
                        ChatHelper.getInstance().pushChatStatus(start, start, null);
                    }
                });
    }

    /**
     * True while the chat screen is the visible one, so agent messages need no unread count.
     */
    private static boolean isChatOnTop() {
        CustomerActivity activity = CustomerActivity.instance;
        // isDestroyed guards against a static reference to an activity that has already finished.
        if (activity == null || activity.isDestroyed()) {
            return false;
        }
        // The fragment is looked up by its class name as tag, so it is found only if it was added
        // with that tag.
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(ChatFragment.class.getName());
        // Both the fragment's own flag and isResumed must hold, so a paused chat screen still
        // counts agent messages as unread.
        return fragment instanceof ChatFragment && ((ChatFragment) fragment).isTopActivity && fragment.isResumed();
    }

    private static String text(JSONObject json, String key) {
        // Missing or null keys become "", so the model's type, data, from and to fields are never
        // null.
        String value = json.getString(key);
        return value == null ? "" : value;
    }

    private static class Client extends WebSocketClient {

        Client(URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            // A socket replaced while it was connecting is not bound.
            if (client != this) {
                // Inside this class close() resolves to the inherited WebSocketClient.close, so it
                // shuts only this stale socket, not the service's current one.
                close();
                return;
            }
            Logd.i(TAG, "socket open");
            JSONObject bind = new JSONObject();
            bind.put("type", "bind");
            // The server's bind answer to this frame is what makes onMessage request the status.
            bind.put("data", CSSDK.getInstance().getToken());
            send(bind.toJSONString());
        }

        @Override
        public void onMessage(String frame) {
            // Frames from a socket that has been replaced are dropped.
            if (client != this) {
                return;
            }
            Logd.i(TAG, "frame: " + frame);
            JSONObject json;
            try {
                // fastjson throws on malformed text; the null check below covers a frame it parses
                // to null.
                json = JSON.parseObject(frame);
            } catch (Exception e) {
                Logd.e(TAG, "bad frame: " + frame);
                return;
            }
            if (json == null) {
                return;
            }
            ChatMessageModel message = new ChatMessageModel();
            String type = text(json, "type");
            String from = text(json, "from");
            message.setType(type);
            message.setData(text(json, "data"));
            message.setFrom(from);
            message.setTo(text(json, "to"));
            // Every incoming frame is marked SERVICE whatever its sender, and stamped with the
            // local receive time.
            message.setMessageType(MessageFromType.SERVICE);
            message.setTime(System.currentTimeMillis());
            // The id is copied only when the frame has through_id; otherwise the model keeps its
            // default id.
            if (json.containsKey("through_id")) {
                message.setId(json.getString("through_id"));
            }
            // The bind frame is pushed to ChatHelper as well, before the status is requested.
            ChatHelper.getInstance().pushHandlerMessage(message);
            if ("bind".equals(type)) {
                // Read and cleared, so only the first bind after a start counts as a start; later
                // binds, such as after a reconnect, request the status with start false.
                boolean start = startPending;
                startPending = false;
                requestStatus(start);
            } else if (("text".equals(type) || "image".equals(type)) && !"sys".equals(from)) {
                // isChatOnTop reads the activity and fragment, so the check is posted to the main
                // thread instead of running on the socket thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isChatOnTop()) {
                            MsgHelper.getInstance().addMsgNumb();
                        }
                    }
                });
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Logd.i(TAG, "socket closed: " + code + " " + reason);
            // A start that never got its status reports the failure to the chat screen.
            if (startPending && client == this) {
                // Pushes (true, true, null), the same as a failed status read, when the socket
                // closes before any bind answer.
                startPending = false;
                ChatHelper.getInstance().pushChatStatus(true, true, null);
            }
        }

        @Override
        public void onError(Exception ex) {
            // Only logs; a pending start is reported in onClose.
            Logd.e(TAG, "socket error: " + ex);
        }
    }
}
