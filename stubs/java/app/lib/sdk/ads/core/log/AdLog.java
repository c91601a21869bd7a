// Stand-in for the maker's in-house ad mediation SDK (loader side): only the members the app calls.
package app.lib.sdk.ads.core.log;

import android.util.Log;

public final class AdLog {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    private AdLog() {
    }
}
