/*
 * Each public method forwards to getIdentifier with a fixed resource type and the context's own
 * package name, so it finds resources of the host app.
 */
package com.dalnovo.tool;

import android.content.Context;

/**
 * Resource ids looked up by name, so the SDK does not depend on a generated R class.
 */
public class ResUtil {

    private static int getResId(Context context, String name, String type) {
        // getIdentifier returns 0 when no resource has that name and type, so a wrong name yields
        // 0 instead of an exception.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return getResId(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getResId(context, name, "id");
    }

    public static int getStringId(Context context, String name) {
        return getResId(context, name, "string");
    }

    public static int getColorId(Context context, String name) {
        return getResId(context, name, "color");
    }

    public static int getDrawableId(Context context, String name) {
        return getResId(context, name, "drawable");
    }

    public static int getStyleId(Context context, String name) {
        return getResId(context, name, "style");
    }
}
