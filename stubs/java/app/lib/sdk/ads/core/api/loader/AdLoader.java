// Stand-in for the maker's in-house ad mediation SDK (loader side): only the members the app calls.
package app.lib.sdk.ads.core.api.loader;

import android.content.Context;

import app.lib.sdk.ads.core.api.wrapper.AdWrapper;

import java.util.List;

/** Loads ads of one platform and format for a request. */
public interface AdLoader {
    void loadAd(Context context, AdRequest request, AdLoadCallback callback);

    interface AdLoadCallback {
        void onError(int code, String message);

        void onAdLoaded(List<AdWrapper> ads);

        void onAdClicked(AdWrapper ad);

        void onLoggingImpression(AdWrapper ad);

        void onAdClosed(AdWrapper ad, boolean rewarded);
    }
}
