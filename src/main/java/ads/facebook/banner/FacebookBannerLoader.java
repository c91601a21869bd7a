/*
 * Loads a Facebook banner for one request and reports the result through the request's callback.
 * The FacebookBannerAd wrapper is created before loading, so the same object is handed back on
 * load, click and impression. Errors are passed on with the SDK's code and message. When
 * AdSdkUtils says to skip, the load does not start and an error is reported at once.
 */
package ads.facebook.banner;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import app.lib.sdk.ads.core.facebook.util.AdSdkUtils;
import app.lib.sdk.ads.core.facebook.util.AdSizeUtils;
import app.lib.sdk.ads.core.api.loader.AdLoader;
import app.lib.sdk.ads.core.api.loader.AdRequest;
import app.lib.sdk.ads.core.api.wrapper.AdWrapper;
import app.lib.sdk.ads.core.log.AdLog;

import java.util.LinkedList;
import java.util.List;

public class FacebookBannerLoader implements AdLoader {
    @Override
    public void loadAd(Context context, AdRequest request, final AdLoadCallback requestCallback) {

        if (AdSdkUtils.shouldSkipLoad()) {
            AdLog.log("FacebookAdUtils", "skipLoadFbAd -> format:Banner, id:" + request.getPlacementId());
            requestCallback.onError(9, "skip load current ad");
            return;
        }

        // The core size is mapped to a Facebook AdSize first, because AdView takes its size in its
        // constructor.
        AdSize fbAdSize = AdSizeUtils.toFacebookSize(request.getAdSize());
        final AdView adView = new AdView(context, request.getPlacementId(), fbAdSize);
        final FacebookBannerAd bannerAd = new FacebookBannerAd(adView, request.getAdData());

        com.facebook.ads.AdListener adListener = new com.facebook.ads.AdListener() {

            @Override
            public void onError(Ad ad, AdError adError) {
                requestCallback.onError(adError.getErrorCode(), adError.getErrorMessage());
                // Each result is also recorded in AdSdkUtils after the callback has run: an error
                // with its SDK code, a success with no arguments.
                AdSdkUtils.recordLoadError(adError.getErrorCode());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                List<AdWrapper> results = new LinkedList<>();
                results.add(bannerAd);
                requestCallback.onAdLoaded(results);
                AdSdkUtils.recordLoadSuccess();
            }

            @Override
            public void onAdClicked(Ad ad) {
                requestCallback.onAdClicked(bannerAd);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                requestCallback.onLoggingImpression(bannerAd);
            }
        };

        // The listener is attached through the load config, so the view reports events only for
        // loads started this way.
        adView.loadAd(adView.buildLoadAdConfig()
                .withAdListener(adListener)
                .build());

    }
}
