// Stand-in for the maker's in-house ad mediation SDK (loader side): only the members the app calls.
package app.lib.sdk.ads.core.api.wrapper;

import android.content.Context;
import android.widget.FrameLayout;

public interface BannerAdWrapper extends AdWrapper {
    void attachTo(Context context, FrameLayout container);
}
