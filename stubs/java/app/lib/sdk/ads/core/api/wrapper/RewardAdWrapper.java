// Stand-in for the maker's in-house ad mediation SDK (loader side): only the members the app calls.
package app.lib.sdk.ads.core.api.wrapper;

import android.app.Activity;

public interface RewardAdWrapper extends AdWrapper {
    void show(Activity activity);
}
