// Stand-in for the maker's in-house ad mediation SDK (loader side): only the members the app calls.
package app.lib.sdk.ads.core.facebook.util;

import app.lib.sdk.ads.core.api.AdSize;

public final class AdSizeUtils {
    public static com.facebook.ads.AdSize toFacebookSize(AdSize size) {
        return com.facebook.ads.AdSize.BANNER_HEIGHT_50;
    }

    private AdSizeUtils() {
    }
}
