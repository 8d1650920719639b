/*
 * Static helpers: string storage in one private preferences file, language switching, time in
 * seconds, resolving a picked picture Uri to a file path, a double-click guard, clearing
 * notifications and short toasts. The click guard keeps one static timestamp that every caller
 * shares.
 */
package com.dalnovo.tool;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.util.Locale;

public class Tool {
    /**
     * All saveData and getData calls share this preferences file.
     */
    private static final String PREFS = "cssdk";
    private static long lastClickTime;

    public static void saveData(Context context, String key, String value) {
        // apply writes to disk in the background; a following getData still sees the new value in
        // memory.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getData(Context context, String key) {
        // A missing key gives "", so callers cannot tell an unset key from a stored empty value.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * Switches the SDK's language: "en", "zh-CN" or "zh-TW"; any other code keeps the current locale.
     */
    public static void updateActivity(Activity activity, String code) {
        Locale locale;
        if ("en".equals(code)) {
            locale = Locale.ENGLISH;
        } else if ("zh-CN".equals(code)) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if ("zh-TW".equals(code)) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else {
            return;
        }
        // Setting the default too makes later Locale.getDefault users, such as string formatting,
        // follow the new language.
        Locale.setDefault(locale);
        updateLocale(activity.getResources(), locale);
        // The application resources are updated as well, so strings loaded through the application
        // context match the activity.
        updateLocale(activity.getApplicationContext().getResources(), locale);
    }

    private static void updateLocale(Resources res, Locale locale) {
        // Works on a copy, so the resources' own configuration is not changed before
        // updateConfiguration applies it.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * @return the current time in seconds
     */
    public static long getTime() {
        // Integer division drops the milliseconds, e.g. 1500 ms gives 1.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * @return the file path of a picked picture, or "" when it can't be resolved
     */
    public static String uriToPath(Activity activity, Uri uri) {
        if (uri == null) {
            return "";
        }
        if ("file".equals(uri.getScheme())) {
            // A file Uri already carries the path.
            return uri.getPath();
        }
        String path = null;
        if ("content".equals(uri.getScheme())) {
            // A content Uri is resolved by asking its provider for the DATA column; any other
            // scheme falls through to "".
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // getColumnIndex is -1 when the provider lacks the column, and moveToFirst is
                // false for an empty result; both leave path null.
                if (index >= 0 && cursor.moveToFirst()) {
                    path = cursor.getString(index);
                }
                cursor.close();
            }
        }
        return path == null ? "" : path;
    }

    /**
     * @return true when called again within 500 ms
     */
    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        // Compared with the previous call from anywhere in the app, e.g. calls at 1000 and 1400 ms
        // return false then true; the time is updated either way, so clicks every 400 ms keep
        // returning true.
        boolean fast = now - lastClickTime < 500;
        lastClickTime = now;
        return fast;
    }

    public static void removeNotification(Activity activity) {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // cancelAll removes every notification this app has posted, not only those of the
            // chat.
            nm.cancelAll();
        }
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
