/*
 * Broadcast receiver that, on the wallpaper-changed action, logs through NoLog and calls the
 * single UpdateListener stored in a public field. Any other action is ignored.
 */
package com.miderex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miderex.core.util.NoLog;

import kotlin.jvm.internal.Intrinsics;

/**
 * 壁纸变化时通知监听者
 */
public class UiModeReceiver extends BroadcastReceiver {

    public interface UpdateListener {
        void onUpdate();
    }

    public UpdateListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.WALLPAPER_CHANGED")) {
            NoLog.e("UiModeReceive", UpdateLogMessage.instance);
            // Reads the field once so the null check and the call see the same listener.
            UpdateListener updateListener = listener;
            if (updateListener != null) {
                updateListener.onUpdate();
            } else {
                // The listener must be set before the first wallpaper broadcast, or this throws
                // via Intrinsics.throwUninitializedPropertyAccessException.
                Intrinsics.throwUninitializedPropertyAccessException("listener");
                // The Intrinsics call above always throws; this statement only tells the compiler
                // the branch cannot fall through.
                throw null;
            }
        }
    }
}
