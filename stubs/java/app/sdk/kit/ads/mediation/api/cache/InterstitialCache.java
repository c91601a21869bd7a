// Stand-in for the maker's in-house ad mediation SDK (app side), which is not rebuilt: only the members the app
// calls. It fills no ad: every load reports failure on the main thread, and nothing is ever cached, ready or shown.
package app.sdk.kit.ads.mediation.api.cache;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import shared.mediation.ad.sdk.core.api.listener.AdLoadListeners;

/** Loaded full-screen ads by placement id; none is ever loaded, so onDone (run after the ad) never runs. */
public final class InterstitialCache {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void loadWithActivity(Activity activity, String placementId, Runnable onDone) {
    }

    public static boolean hasCache(String placementId) {
        return false;
    }

    /** Drops the placement's ad and loads it again: the load fills none and tells the placement's listener. */
    public static void release(final String placementId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AdLoadListeners.onLoaded(placementId, false);
            }
        });
    }

    private InterstitialCache() {
    }
}
