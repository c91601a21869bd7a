// Stand-in for the maker's in-house ad mediation SDK (app side), which is not rebuilt: only the members the app
// calls. It fills no ad: every load reports failure on the main thread, and nothing is ever cached, ready or shown.
package app.sdk.kit.ads.mediation.api.cache;

import android.os.Handler;
import android.os.Looper;

import app.sdk.kit.ads.mediation.api.model.AdWrapper;

/** Loaded native and banner ads by placement id. */
public final class NativeAdCache {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static AdWrapper get(String placementId) {
        return null;
    }

    public static boolean isCached(String placementId) {
        return false;
    }

    public static void load(String placementId, final AdLoadListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLoadResult(false);
            }
        });
    }

    /** Loads one ad into the cache ahead of use; with no fill there is nothing to keep. */
    public static void preload(String placementId) {
    }

    private NativeAdCache() {
    }
}
