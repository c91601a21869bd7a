/*
 * Loads a Facebook rewarded video and acts as its own SDK listener, so the callback, the wrapper
 * and the reward flag are all fields of the loader instance. loadAd resets these fields and starts
 * the load. SDK events then read them, and the flag set when the video completes is reported when
 * it closes. Because this state belongs to the instance, a second loadAd on the same loader
 * replaces the callback and wrapper that events of the first load will use.
 */
package ads.facebook.reward;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import app.lib.sdk.ads.core.facebook.util.AdSdkUtils;
import app.lib.sdk.ads.core.api.loader.AdLoader;
import app.lib.sdk.ads.core.api.loader.AdRequest;
import app.lib.sdk.ads.core.api.wrapper.AdWrapper;
import app.lib.sdk.ads.core.log.AdLog;

import java.util.ArrayList;
import java.util.List;

public class FacebookRewardLoader implements AdLoader, RewardedVideoAdListener {
    public AdLoadCallback loadCallback;
    public FacebookRewardAd rewardAd;
    /**
     * Set to false by each loadAd. onRewardedVideoCompleted sets it to true, and
     * onRewardedVideoClosed passes its value on.
     */
    public boolean rewarded;

    @Override
    public void loadAd(Context context, AdRequest request, AdLoadCallback requestCallback) {
        if (AdSdkUtils.shouldSkipLoad()) {
            AdLog.log("FacebookAdUtils", "skipLoadFbAd -> format:Reward, id:" + request.getPlacementId());
            requestCallback.onError(9, "skip load current ad");
            return;
        }

        // Stored before the load starts, because every listener method below calls through
        // loadCallback. A skipped load leaves the earlier fields untouched.
        this.loadCallback = requestCallback;
        this.rewarded = false;

        RewardedVideoAd rewardedVideoAd = new RewardedVideoAd(context, request.getPlacementId());
        rewardAd = new FacebookRewardAd(rewardedVideoAd, request.getAdData());

        // This loader is itself the listener, so the SDK's events arrive at the methods below.
        rewardedVideoAd.loadAd(rewardedVideoAd.buildLoadAdConfig()
                .withAdListener(this)
                .build());
    }

    @Override
    public void onAdLoaded(Ad ad) {
        List<AdWrapper> results = new ArrayList<>();
        results.add(rewardAd);
        loadCallback.onAdLoaded(results);
        AdSdkUtils.recordLoadSuccess();
    }

    @Override
    public void onAdClicked(Ad ad) {
        loadCallback.onAdClicked(rewardAd);
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        loadCallback.onError(adError.getErrorCode(), adError.getErrorMessage());
        AdSdkUtils.recordLoadError(adError.getErrorCode());
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        loadCallback.onLoggingImpression(rewardAd);
    }

    /**
     * Completion is only noted; the close reports it, so a finished video gives one
     * onAdClosed(true) and a video closed early one onAdClosed(false).
     */
    @Override
    public void onRewardedVideoClosed() {
        loadCallback.onAdClosed(rewardAd, rewarded);
    }

    @Override
    public void onRewardedVideoCompleted() {
        rewarded = true;
    }
}
