/*
 * Thin wrapper that turns any object into a JSON string with fastjson.
 */
package com.dalnovo.tool;

import com.alibaba.fastjson.JSON;

public class Json {

    public static String ObjToString(Object object) {
        return JSON.toJSONString(object);
    }
}
