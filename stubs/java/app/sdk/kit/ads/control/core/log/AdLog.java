// Stand-in for the maker's in-house ad mediation SDK (app side), which is not rebuilt: only the members the app
// calls. It fills no ad: every load reports failure on the main thread, and nothing is ever cached, ready or shown.
package app.sdk.kit.ads.control.core.log;

public final class AdLog {
    public static final AdLog INSTANCE = new AdLog();

    /** The stand-in logs nothing, so there is nothing to switch. */
    public void setEnabled(boolean enabled) {
    }

    private AdLog() {
    }
}
