// Stand-in for the maker's in-house ad mediation SDK (app side), which is not rebuilt: only the members the app
// calls. It fills no ad: every load reports failure on the main thread, and nothing is ever cached, ready or shown.
package app.sdk.kit.ads.mediation.api;

/** Holds the mediation settings the app hands over at init. */
public class ServerCache {
    private volatile AdConfig config;

    public void init(AdConfig config) {
        this.config = config;
    }
}
