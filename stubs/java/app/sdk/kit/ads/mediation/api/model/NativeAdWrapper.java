// Stand-in for the maker's in-house ad mediation SDK (app side), which is not rebuilt: only the members the app
// calls. It fills no ad: every load reports failure on the main thread, and nothing is ever cached, ready or shown.
package app.sdk.kit.ads.mediation.api.model;

import android.content.Context;

import com.norderel.feature.ad.mediator.publish.NativeAdView;

/** A loaded native ad, shown by binding it into the app's ad view. */
public interface NativeAdWrapper extends AdWrapper {
    void bindNativeView(Context context, NativeAdView adView);
}
