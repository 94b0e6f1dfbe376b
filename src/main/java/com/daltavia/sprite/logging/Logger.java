/*
 * The app's log: each call goes to android.util.Log, under the module name the caller gives as the
 * tag, or under "DaltaviaSprite" for logDebug and logException.
 */
package com.daltavia.sprite.logging;

import android.util.Log;

public final class Logger {
    private static final String TAG = "DaltaviaSprite";

    private Logger() {
    }

    public static void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    public static void logDebugWithModule(String module, String msg) {
        Log.d(module, msg);
    }

    public static void logInfoWithModule(String module, String msg) {
        Log.i(module, msg);
    }

    public static void logWarnWithModule(String module, String msg) {
        Log.w(module, msg);
    }

    public static void logErrorWithModule(String module, String msg) {
        Log.e(module, msg);
    }

    public static void logException(Throwable e) {
        Log.e(TAG, e.toString(), e);
    }
}
