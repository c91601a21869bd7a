/*
 * Wraps android.util.Log and Toast behind one compile-time flag, isDebugging, so each logging call
 * does only argument checks while the flag is false. Messages arrive as Kotlin Function0 suppliers
 * and are invoked only inside the flag check, so building the text costs nothing when logging is
 * off. Each method first runs Intrinsics.checkNotNullParameter on its arguments, which throws on
 * null whatever the flag says.
 */
package com.miderex.core.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.Objects;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * 调试打印日志工具类
 */
public final class NoLog {

    /**
     * A static final constant; because it is false, every guarded branch below is skipped and no
     * supplier is ever invoked.
     */
    public final static boolean isDebugging = false;

    /**
     * Shared instance through which the isDebugging() instance accessor can be reached.
     */
    public static final NoLog INSTANCE = new NoLog();

    public static void printStackTrace(String tag, Throwable throwable) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(throwable, "throwable");
        if (isDebugging) Log.e(tag, "", throwable);
    }

    public static void d(String tag, Function0<?> message) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        if (isDebugging) {
            // Objects.toString with a null default yields null when the supplier returns null; the
            // next lines turn that into an empty string before it reaches Log.d.
            String invoke = Objects.toString(message.invoke(), null);
            if (invoke == null) {
                invoke = "";
            }
            Log.d(tag, invoke);
        }
    }

    /**
     * Works like the tagged overload but logs under the fixed tag "Nolog".
     */
    public static void e(Function0<?> message) {
        Intrinsics.checkNotNullParameter(message, "message");
        if (isDebugging) {
            String invoke = Objects.toString(message.invoke(), null);
            if (invoke == null) {
                invoke = "";
            }
            Log.e("Nolog", invoke);
        }
    }

    public static void e(String tag, Function0<?> message) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        if (isDebugging) {
            String invoke = Objects.toString(message.invoke(), null);
            if (invoke == null) {
                invoke = "";
            }
            Log.e(tag, invoke);
        }
    }

    public static void e(String tag, Throwable tr) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(tr, "tr");
        if (isDebugging) Log.e(tag, "", tr);
    }

    public static void i(String tag, Function0<?> message) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        if (isDebugging) Log.i(tag, Objects.toString(message.invoke(), null));
    }

    public static void v(String tag, Function0<?> message) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        if (isDebugging) {
            String invoke = Objects.toString(message.invoke(), null);
            if (invoke == null) {
                invoke = "";
            }
            Log.v(tag, invoke);
        }
    }

    public static void w(String tag, Function0<?> message) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        if (isDebugging) {
            String invoke = Objects.toString(message.invoke(), null);
            if (invoke == null) {
                invoke = "";
            }
            Log.w(tag, invoke);
        }
    }

    /**
     * Shows a short toast of String.valueOf the supplier's result, so a null result displays the
     * text "null".
     */
    public static void toast(Context context, Function0<?> message) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(message, "message");
        if (isDebugging)
            Toast.makeText(context, String.valueOf(message.invoke()), Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Logs the message together with the throwable's stack trace; printStackTrace and e(tag, tr)
     * do the same with an empty message.
     */
    public static void e(String tag, Function0<?> message, Throwable tr) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(tr, "tr");
        if (isDebugging) {
            String text = Objects.toString(message.invoke(), null);
            if (text == null) text = "";
            Log.e(tag, text, tr);
        }
    }

    /**
     * Instance accessor for the static flag, reached through INSTANCE.
     */
    public final boolean isDebugging() {
        return isDebugging;
    }
}
