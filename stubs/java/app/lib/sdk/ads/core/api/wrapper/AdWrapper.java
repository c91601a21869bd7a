// Stand-in for the maker's in-house ad mediation SDK (loader side): only the members the app calls.
package app.lib.sdk.ads.core.api.wrapper;

import app.lib.sdk.ads.core.api.AdPayload;

/** A loaded ad of one platform. */
public interface AdWrapper {
    Object getAd();

    AdPayload createPayload();

    String getPlatformName();

    String getSdkPackage();

    String getSubtype();

    String getExtra();

    String getFormat();
}
