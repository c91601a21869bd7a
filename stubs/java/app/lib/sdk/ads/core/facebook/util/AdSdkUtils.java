// Stand-in for the maker's in-house ad mediation SDK (loader side): only the members the app calls.
package app.lib.sdk.ads.core.facebook.util;

/** Load bookkeeping of the Facebook loaders; the stand-in never skips a load. */
public final class AdSdkUtils {
    public static boolean shouldSkipLoad() {
        return false;
    }

    public static void recordLoadError(int code) {
    }

    public static void recordLoadSuccess() {
    }

    private AdSdkUtils() {
    }
}
