/*
 * Wraps a Facebook RewardedVideoAd, together with its request data, so the ad core can show it and
 * read its platform, format and payload. The loader creates it before loading and passes the same
 * object to every callback. Whether the reward was earned is tracked by the loader, not here.
 */
package ads.facebook.reward;

import android.app.Activity;

import com.facebook.ads.RewardedVideoAd;

import app.lib.sdk.ads.core.api.AdData;
import app.lib.sdk.ads.core.api.AdPayload;
import app.lib.sdk.ads.core.api.wrapper.RewardAdWrapper;

public class FacebookRewardAd implements RewardAdWrapper {
    public RewardedVideoAd rewardedVideoAd;
    public AdData adData;

    public FacebookRewardAd(RewardedVideoAd rewardedVideoAd, AdData adData) {
        this.rewardedVideoAd = rewardedVideoAd;
        this.adData = adData;
    }

    @Override
    public void show(Activity activity) {
        if (rewardedVideoAd != null) {
            // Nothing happens unless the SDK reports the video as loaded.
            if (rewardedVideoAd.isAdLoaded()) {
                rewardedVideoAd.show();
            }
        }
    }

    @Override
    public Object getAd() {
        return this.rewardedVideoAd;
    }

    @Override
    public AdPayload createPayload() {
        AdPayload adPayload = null;
        // Returns null unless both the AdData and its payload are present.
        if (this.adData != null && this.adData.getPayload() != null) {
            adPayload = new AdPayload();
            adPayload.setPayload(this.adData.getPayload());
        }
        return adPayload;
    }

    @Override
    public String getPlatformName() {
        return "facebook";
    }

    @Override
    public String getSdkPackage() {
        return "com.facebook.ads";
    }

    @Override
    public String getSubtype() {
        return "";
    }

    @Override
    public String getExtra() {
        return "";
    }

    @Override
    public String getFormat() {
        return "reward";
    }
}
