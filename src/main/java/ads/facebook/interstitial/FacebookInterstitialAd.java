/*
 * Holds a Facebook InterstitialAd created from a placement id, loads it with an optional listener,
 * and shows it once it is ready. The loader calls setListener before load, because load reads the
 * listener only at the moment it is called. A listener set afterwards is stored but is not
 * attached to a load that has already started. The descriptive getters and createPayload serve the
 * ad core after a load has been reported.
 */
package ads.facebook.interstitial;

import android.content.Context;

import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import app.lib.sdk.ads.core.api.AdData;
import app.lib.sdk.ads.core.api.AdPayload;
import app.lib.sdk.ads.core.api.wrapper.InterstitialAdWrapper;

public class FacebookInterstitialAd implements InterstitialAdWrapper {

    public InterstitialAd interstitialAd;
    public InterstitialAdListener listener;

    public AdData adData;

    public FacebookInterstitialAd(Context context, String placementId, AdData adData) {
        this.interstitialAd = new InterstitialAd(context, placementId);
        this.adData = adData;
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    public Object getAd() {
        return this.interstitialAd;
    }

    public void load() {
        if (this.interstitialAd != null) {
            if (this.listener != null) {
                interstitialAd.loadAd(interstitialAd.buildLoadAdConfig()
                        .withAdListener(listener)
                        .build());
            } else {
                // Without a listener the ad still loads, but no load, error or display events are
                // delivered to this code.
                interstitialAd.loadAd();
            }
        }
    }

    @Override
    public void show(Context context) {
        if (interstitialAd != null) {
            // Returns without doing anything if the SDK reports the ad as not loaded or
            // invalidated.
            if (!interstitialAd.isAdLoaded() || interstitialAd.isAdInvalidated()) {
                return;
            }
            interstitialAd.show();
        }
    }

    @Override
    public AdPayload createPayload() {
        // Returns null unless both the AdData and its payload are present; otherwise the payload
        // is wrapped in a new AdPayload.
        AdPayload adPayload = null;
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
        return "interstitial";
    }
}
