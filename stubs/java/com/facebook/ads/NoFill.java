// Stand-in for Facebook Audience Network (com.facebook.ads), which no registry here serves: only the members the
// app calls. It fills no ad: every load reports a no-fill error to the listener on the main thread.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

/** The one answer every load gets: a no-fill error, posted to the main thread as the SDK calls back there. */
final class NoFill {
    static void report(final Ad ad, final AdListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(ad, AdError.NO_FILL);
            }
        });
    }

    private NoFill() {
    }
}
