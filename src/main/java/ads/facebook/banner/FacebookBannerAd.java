/*
 * Wraps a banner AdView that has already been built, together with its request data, so the ad
 * core can place it in a container and read its platform, format and payload. The loader creates
 * this wrapper before loading starts, and attachTo is later called to put the view on screen.
 */
package ads.facebook.banner;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.ads.AdView;

import app.lib.sdk.ads.core.api.AdData;
import app.lib.sdk.ads.core.api.AdPayload;
import app.lib.sdk.ads.core.api.wrapper.BannerAdWrapper;

public class FacebookBannerAd implements BannerAdWrapper {
    public AdData adData;
    public AdView adView;

    public FacebookBannerAd(AdView adView, AdData adData) {
        this.adView = adView;
        this.adData = adData;
    }

    @Override
    public void attachTo(Context context, FrameLayout container) {
        // The container is cleared first, and the view is detached from any earlier parent,
        // because a View can have only one parent. Note that the old parent loses all of its
        // children, not only this view.
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }
        if (adView.getParent() != null) {
            ((ViewGroup)adView.getParent()).removeAllViews();
        }
        container.addView(adView);
    }

    @Override
    public Object getAd() {
        return adView;
    }

    @Override
    public AdPayload createPayload() {
        // Returns null unless both the AdData and its payload are present.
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
        return "banner";
    }
}
