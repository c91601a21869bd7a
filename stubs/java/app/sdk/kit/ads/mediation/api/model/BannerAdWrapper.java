// Stand-in for the maker's in-house ad mediation SDK (app side), which is not rebuilt: only the members the app
// calls. It fills no ad: every load reports failure on the main thread, and nothing is ever cached, ready or shown.
package app.sdk.kit.ads.mediation.api.model;

import android.content.Context;
import android.view.ViewGroup;

/** A loaded banner, shown by binding it into a container. */
public interface BannerAdWrapper extends AdWrapper {
    void bindBannerView(Context context, ViewGroup container);
}
