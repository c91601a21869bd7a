// Stand-in for the maker's AdMob adapter of its ad mediation SDK (Google Mobile Ads is not rebuilt): its loaders
// fill no ad, every load reports a no-fill error.
package app.lib.sdk.ads.google.admob.factory;

import android.content.Context;

import app.lib.sdk.ads.core.api.loader.AdLoader;
import app.lib.sdk.ads.core.api.loader.AdRequest;

public class AdMobAdFactory {
    public AdMobAdFactory(Context context, Runnable ready) {
        ready.run();
    }

    public AdLoader createLoader(String platform, String format) {
        return new AdLoader() {
            @Override
            public void loadAd(Context context, AdRequest request, AdLoadCallback callback) {
                callback.onError(3, "No fill");
            }
        };
    }
}
