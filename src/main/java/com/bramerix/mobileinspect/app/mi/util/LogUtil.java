/*
 * Every tag is mi_ followed by the class's simple name, so PreWorkflowService logs as
 * mi_PreWorkflowService. LOGD and LOGE pass straight to android.util.Log.
 */
package com.bramerix.mobileinspect.app.mi.util;

import android.util.Log;

/**
 * Log tags and the app's log calls.
 */
public class LogUtil {

    private static final String LOG_PREFIX = "mi_";

    public static String makeLogTag(Class<?> cls) {
        return LOG_PREFIX + cls.getSimpleName();
    }

    public static void LOGD(final String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGE(final String tag, String message) {
        Log.e(tag, message);
    }
}
