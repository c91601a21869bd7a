/*
 * Loads Facebook interstitials and sends each SDK event to two places. The first is the request's
 * callback, which is called directly. The second is the optional static globalListener, which is
 * called later on the main thread. For each request a FacebookInterstitialAd is built, given an
 * anonymous listener and then loaded, and that listener keeps the wrapper it reports. When
 * AdSdkUtils says to skip, the load does not start and an error is reported at once.
 */
package ads.facebook.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;

import app.lib.sdk.ads.core.facebook.util.AdSdkUtils;
import app.lib.sdk.ads.core.api.loader.AdLoader;
import app.lib.sdk.ads.core.api.loader.AdRequest;
import app.lib.sdk.ads.core.api.wrapper.AdWrapper;
import app.lib.sdk.ads.core.log.AdLog;

import java.util.ArrayList;
import java.util.List;

public class FacebookInterstitialLoader implements AdLoader {
    // Optional app-wide listener; interstitial events are forwarded to it on the main thread.
    public static InterstitialAdListener globalListener;

    /**
     * Bound to the main looper, so posted runnables run on the UI thread whatever thread the SDK
     * calls back on.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void loadAd(Context context, AdRequest request, final AdLoadCallback requestCallback) {
        if (AdSdkUtils.shouldSkipLoad()) {
            AdLog.log("FacebookAdUtils", "skipLoadFbAd -> format:Interstitial, id:" + request.getPlacementId());
            requestCallback.onError(9, "skip load current ad");
            return;
        }

        final FacebookInterstitialAd interstitial = new FacebookInterstitialAd(context, request.getPlacementId(), request.getAdData());
        // The listener must be set before interstitial.load() below, because load attaches it only
        // at that point.
        interstitial.setListener(new InterstitialAdListener() {

            // Set only in onAdLoaded, so any click, impression or dismissal that comes before it
            // passes null to requestCallback.
            public AdWrapper wrapper;

            @Override
            public void onInterstitialDisplayed(final Ad ad) {
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // globalListener is read when the runnable runs, not when it is posted, so
                        // a listener set or cleared in between is the one that is used.
                        if (globalListener != null) {
                            globalListener.onInterstitialDisplayed(ad);
                        }
                    }
                });
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // A dismissal goes only to requestCallback, always with false as the second
                // argument; globalListener does not receive it here.
                requestCallback.onAdClosed(wrapper, false);
            }

            @Override
            public void onError(final Ad ad, final AdError adError) {
                requestCallback.onError(adError.getErrorCode(), adError.getErrorMessage());
                // The error is reported to the caller and recorded in AdSdkUtils before the copy
                // for the global listener is posted.
                AdSdkUtils.recordLoadError(adError.getErrorCode());
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (globalListener != null) {
                            globalListener.onError(ad, adError);
                        }
                    }
                });
            }

            @Override
            public void onAdLoaded(final Ad ad) {
                // Storing the wrapper here is what lets later clicks, impressions and the
                // dismissal refer to this ad.
                wrapper = interstitial;
                List<AdWrapper> results = new ArrayList<>();
                results.add(wrapper);
                requestCallback.onAdLoaded(results);
                AdSdkUtils.recordLoadSuccess();
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (globalListener != null) {
                            globalListener.onAdLoaded(ad);
                        }
                    }
                });
            }

            @Override
            public void onAdClicked(final Ad ad) {
                requestCallback.onAdClicked(wrapper);
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (globalListener != null) {
                            globalListener.onAdClicked(ad);
                        }
                    }
                });
            }

            @Override
            public void onLoggingImpression(final Ad ad) {
                requestCallback.onLoggingImpression(wrapper);
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (globalListener != null) {
                            globalListener.onLoggingImpression(ad);
                        }
                    }
                });
            }
        });
        interstitial.load();
    }

    public final void postToMainThread(Runnable runnable) {
        // The runnable is posted rather than run, so even on the main thread the global copy of an
        // event arrives after requestCallback has returned.
        mainHandler.post(runnable);
    }
}
