/*
 * Delayed start of the close-button countdown. When run, it reads show_close_time from the
 * activity's full-native config, defaulting to 0, and begins the per-second countdown with that
 * many seconds.
 */
package com.norderel.feature.ad.admob.adapter.activity;

import android.widget.TextView;

public final class CloseCountdownTask implements Runnable {
    public final TextView countdownView;
    public final FullAdActivity activity;

    @Override
    public final void run() {
        FullAdActivity.tickCloseCountdown(this.activity, this.countdownView, FullAdActivity.fullNativeConfigOf(this.activity).getInt("show_close_time", 0));
    }

    public CloseCountdownTask(TextView countdownView, FullAdActivity activity) {
        this.countdownView = countdownView;
        this.activity = activity;
    }
}
