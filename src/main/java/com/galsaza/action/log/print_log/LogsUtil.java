/*
 * Thin wrapper over android.util.Log: info, debug and log write at info, debug and verbose level
 * under the given tag.
 */
package com.galsaza.action.log.print_log;

import android.util.Log;

public class LogsUtil {

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.v(tag, msg);
    }
}
