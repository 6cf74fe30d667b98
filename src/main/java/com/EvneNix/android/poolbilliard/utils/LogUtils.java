/*
 * Thin static wrappers over android.util.Log, one per level, that pass tag and message through
 * unchanged. logErrorThrowable also forwards the Throwable so its stack trace is logged.
 */
package com.EvneNix.android.poolbilliard.utils;

import android.util.Log;

public class LogUtils {
    
    public static void logVerbose(String tag, String msg) {
    	Log.v(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
    	Log.d(tag, msg);
    }
    
    public static void logInfo(String tag, String msg) {
    	Log.i(tag, msg);
    }
    
    public static void logWarning(String tag, String msg) {
    	Log.w(tag, msg);
    }
    
    public static void logError(String tag, String msg) {
    	Log.e(tag, msg);
    }
    
    public static void logErrorThrowable(String tag, String msg, Throwable throwable) {
    	Log.e(tag, msg, throwable);
    }
}
