// Stand-in for the maker's in-house ad mediation SDK (app side), which is not rebuilt: only the members the app
// calls. It fills no ad: every load reports failure on the main thread, and nothing is ever cached, ready or shown.
package app.sdk.kit.ads.mediation.api.cache;

import android.app.Activity;

/** Loaded full-screen ads by placement id; none is ever loaded, so onDone (run after the ad) never runs. */
public final class InterstitialCache {
    public static void loadWithActivity(Activity activity, String placementId, Runnable onDone) {
    }

    public static boolean hasCache(String placementId) {
        return false;
    }

    public static void release(String placementId) {
    }

    private InterstitialCache() {
    }
}
