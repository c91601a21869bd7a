// Stand-in for the maker's in-house ad mediation SDK (loader side): only the members the app calls.
package app.lib.sdk.ads.core.api;

/** What the mediation config attaches to one ad request; its payload is handed on with the ad. */
public class AdData {
    private final String payload;

    public AdData(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}
