// Stand-in for the maker's in-house ad mediation SDK (loader side): only the members the app calls.
package app.lib.sdk.ads.core.api;

public class AdPayload {
    private String payload;

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
