/*
 * Stand-in for the player SDK (a renderer that can't be had here): its log helper, writing to
 * android.util.Log. See README, stubs/osmp.
 */
package com.telvinex.OSMPUtils;

import android.util.Log;

public class voLog {

    private static boolean sPrintLog = true;

    public static boolean enablePrintLog() {
        return sPrintLog;
    }

    public static void i(String tag, String format, Object... args) {
        Log.i(tag, message(format, args));
    }

    public static void v(String tag, String format, Object... args) {
        Log.v(tag, message(format, args));
    }

    public static void w(String tag, String format, Object... args) {
        Log.w(tag, message(format, args));
    }

    private static String message(String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }
}
