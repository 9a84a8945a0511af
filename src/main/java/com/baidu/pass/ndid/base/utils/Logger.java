package com.baidu.pass.ndid.base.utils;

import android.util.Log;

/**
 * Log output of both SDKs. Nothing is written until setDebug(true), which only the managers'
 * setConfig calls.
 */
public class Logger {

    private static boolean debug = false;

    public static void setDebug(boolean debug) {
        Logger.debug = debug;
    }

    private static String join(Object... args) {
        StringBuilder sb = new StringBuilder();
        if (args != null) {
            for (Object arg : args) {
                sb.append(arg).append(' ');
            }
        }
        return sb.toString();
    }

    public static void d(String tag, Object... args) {
        if (debug) {
            Log.d(tag, join(args));
        }
    }

    public static void debug(String tag, Object... args) {
        d(tag, args);
    }

    public static void log(String tag, Object... args) {
        d(tag, args);
    }

    public static void verbose(String tag, Object... args) {
        if (debug) {
            Log.v(tag, join(args));
        }
    }

    public static void info(String tag, Object... args) {
        if (debug) {
            Log.i(tag, join(args));
        }
    }

    public static void warn(String tag, Object... args) {
        if (debug) {
            Log.w(tag, join(args));
        }
    }

    public static void logError(String tag, Object... args) {
        if (debug) {
            Log.e(tag, join(args));
        }
    }

    public static void e(String tag, String msg) {
        logError(tag, msg);
    }

    public static void error(Throwable t) {
        if (debug) {
            Log.e("Logger", t.toString(), t);
        }
    }

    public static void logException(Throwable t) {
        error(t);
    }

    public static void logThrowable(Throwable t) {
        error(t);
    }

    public static void printStackTrace(Throwable t) {
        error(t);
    }
}
