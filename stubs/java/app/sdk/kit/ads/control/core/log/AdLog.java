// Stand-in for the maker's in-house ad mediation SDK (app side), which is not rebuilt: only the members the app
// calls. It fills no ad: every load reports failure on the main thread, and nothing is ever cached, ready or shown.
package app.sdk.kit.ads.control.core.log;

public final class AdLog {
    public static final AdLog INSTANCE = new AdLog();

    private volatile boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private AdLog() {
    }
}
