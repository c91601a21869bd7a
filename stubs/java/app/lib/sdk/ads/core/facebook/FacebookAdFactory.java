// Stand-in for the maker's in-house ad mediation SDK (loader side): only the members the app calls.
package app.lib.sdk.ads.core.facebook;

import android.content.Context;

import ads.facebook.banner.FacebookBannerLoader;
import ads.facebook.interstitial.FacebookInterstitialLoader;
import ads.facebook.reward.FacebookRewardLoader;
import app.lib.sdk.ads.core.api.loader.AdLoader;

/** The Facebook side of the mediation: the app's Facebook loaders by format. The stand-in SDK needs no init. */
public class FacebookAdFactory {
    public FacebookAdFactory(Context context, Runnable ready) {
        ready.run();
    }

    public AdLoader createLoader(String format) {
        if ("interstitial".equals(format)) {
            return new FacebookInterstitialLoader();
        } else if ("reward".equals(format)) {
            return new FacebookRewardLoader();
        } else if ("banner".equals(format)) {
            return new FacebookBannerLoader();
        }
        return null;
    }
}
