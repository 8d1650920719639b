package com.dalnovo.inf;

import android.app.Activity;

import com.dalnovo.model.NetException;

import java.util.Map;

/**
 * Answer of one HTTP request; HttpUtil calls one of the two methods on the main thread.
 */
public abstract class JsonReqHandler {
    protected Map<String, Object> params;
    protected Activity activity;

    public JsonReqHandler(Map<String, Object> params, Activity activity) {
        this.params = params;
        this.activity = activity;
    }

    public abstract void ReqYes(Object reqObject, String content);

    public abstract void ReqNo(Object reqObject, NetException exception);
}
