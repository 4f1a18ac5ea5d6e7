/*
 * Static wrappers around android.util.Log that forward each call only when the flag for its level
 * is set. Verbose and debug start off; info, warn and error start on. The flags are private and no
 * method here changes them, so each level's output is fixed by these initial values.
 */
package com.ralnevan.android.sphybrid.utils;

public class Log {
    private static boolean VERBOSE = false;
    private static boolean DEBUG = false;
    private static boolean INFO = true;
    private static boolean WARN = true;
    private static boolean ERR = true;
    
    /**
     * Arguments are evaluated before this check, so string concatenation written into a call still
     * runs when the level is off.
     */
    public static void v(String tag, String msg) {
        if(VERBOSE) android.util.Log.v(tag, msg);
    }
    
    public static void v(String tag, String msg, Throwable tr) {
        if(VERBOSE) android.util.Log.v(tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        if(DEBUG) android.util.Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if(DEBUG) android.util.Log.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        if(INFO) android.util.Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        if(INFO) android.util.Log.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        if(WARN) android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if(WARN) android.util.Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        if(ERR) android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if(ERR) android.util.Log.e(tag, msg, tr);
    }
}
