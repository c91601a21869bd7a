package com.miderex.core.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import h.a0.c.Function0;
import h.a0.d.Intrinsics;

/**
 * 调试打印日志工具类
 */
public final class NoLog {

    /**
     * A compile-time false constant, so every logging branch below is dead and message suppliers
     * are never invoked; switching it to true turns on logging, lambdas and toasts everywhere at
     * once.
     */
    public final static boolean isDebugging = false;

    public static final NoLog INSTANCE = new NoLog();

    public static void printStackTrace(String tag, Throwable throwable) {
        Intrinsics.c(tag, "tag");
        Intrinsics.c(throwable, "throwable");
        if (isDebugging) Log.e(tag, "", throwable);
    }

    /**
     * The message is a supplier so that building the string costs nothing while logging is off; a
     * null result is logged as an empty string.
     */
    public static void d(String tag, Function0<String> message) {
        Intrinsics.c(tag, "tag");
        Intrinsics.c(message, "message");
        if (isDebugging) {
            String invoke = message.invoke();
            if (invoke == null) {
                invoke = "";
            }
            Log.d(tag, invoke);
        }
    }

    /**
     * Logs under the fixed tag "Nolog".
     */
    public static void e(Function0<String> message) {
        Intrinsics.c(message, "message");
        if (isDebugging) {
            String invoke = message.invoke();
            if (invoke == null) {
                invoke = "";
            }
            Log.e("Nolog", invoke);
        }
    }

    public static void e(String tag, Function0<String> message) {
        Intrinsics.c(tag, "tag");
        Intrinsics.c(message, "message");
        if (isDebugging) {
            String invoke = message.invoke();
            if (invoke == null) {
                invoke = "";
            }
            Log.e(tag, invoke);
        }
    }

    public static void e(String tag, Throwable tr) {
        Intrinsics.c(tag, "tag");
        Intrinsics.c(tr, "tr");
        if (isDebugging) Log.e(tag, "", tr);
    }

    /**
     * Unlike the other methods, this passes the supplier result straight through without replacing
     * null with an empty string.
     */
    public static void i(String tag, Function0<String> message) {
        Intrinsics.c(tag, "tag");
        Intrinsics.c(message, "message");
        if (isDebugging) Log.i(tag, message.invoke());
    }

    public static void v(String tag, Function0<String> message) {
        Intrinsics.c(tag, "tag");
        Intrinsics.c(message, "message");
        if (isDebugging) {
            String invoke = message.invoke();
            if (invoke == null) {
                invoke = "";
            }
            Log.v(tag, invoke);
        }
    }

    public static void w(String tag, Function0<String> message) {
        Intrinsics.c(tag, "tag");
        Intrinsics.c(message, "message");
        if (isDebugging) {
            String invoke = message.invoke();
            if (invoke == null) {
                invoke = "";
            }
            Log.w(tag, invoke);
        }
    }

    /**
     * Shows a short toast, so it has to be called on a thread that can show UI.
     */
    public static void toast(Context context, Function0<String> message) {
        Intrinsics.c(context, "context");
        Intrinsics.c(message, "message");
        if (isDebugging)
            Toast.makeText(context, message.invoke(), Toast.LENGTH_SHORT)
                .show();
    }

    public static void e(String tag, Function0<String> message, Throwable tr) {
        Intrinsics.c(tag, "tag");
        Intrinsics.c(message, "message");
        Intrinsics.c(tr, "tr");
        if (isDebugging) {
            String text = message.invoke();
            if (text == null) text = "";
            Log.e(tag, text, tr);
        }
    }

    public final boolean isDebugging() {
        return isDebugging;
    }
}
