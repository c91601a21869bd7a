// Stand-in for the maker's in-house ad mediation SDK (loader side): only the members the app calls.
package app.lib.sdk.ads.core.api.loader;

import app.lib.sdk.ads.core.api.AdData;
import app.lib.sdk.ads.core.api.AdSize;

/** One request to a platform: its unit (placement) id, the config's data and, for banners, the size. */
public class AdRequest {
    private final String placementId;
    private final AdData adData;
    private final AdSize adSize;

    public AdRequest(String placementId, AdData adData, AdSize adSize) {
        this.placementId = placementId;
        this.adData = adData;
        this.adSize = adSize;
    }

    public String getPlacementId() {
        return placementId;
    }

    public AdData getAdData() {
        return adData;
    }

    public AdSize getAdSize() {
        return adSize;
    }
}
