/*
 * Holds at most one ad wrapper and binds it into this view, as a banner or a native ad depending
 * on the wrapper's type. getHasAd tells callers whether any wrapper has been bound.
 */
package com.free.vpn.norderel.main.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.norderel.feature.ad.mediator.publish.NativeAdView;

import app.sdk.kit.ads.mediation.api.model.AdWrapper;
import app.sdk.kit.ads.mediation.api.model.BannerAdWrapper;
import app.sdk.kit.ads.mediation.api.model.NativeAdWrapper;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SkinNativeAdView extends NativeAdView {
    /**
     * Set only by setupAd, and only for banner or native wrappers; null until then.
     */
    public AdWrapper ad;

    public final boolean getHasAd() {
        return this.ad != null;
    }

    /**
     * Both action hooks only delegate to the parent view.
     */
    @Override
    public void notifyAdActionOff() {
        super.notifyAdActionOff();
    }

    @Override
    public void notifyAdActionOn() {
        super.notifyAdActionOn();
    }

    public final void setupAd(AdWrapper wrapper) {
        // A wrapper equal to the current one is skipped so it is not bound twice; a null wrapper,
        // or one of neither type, leaves ad unchanged.
        if (!Intrinsics.areEqual(this.ad, wrapper)) {
            if (wrapper instanceof BannerAdWrapper) {
                // The wrapper is stored before binding, so getHasAd already reports true while the
                // bind runs.
                this.ad = wrapper;
                ((BannerAdWrapper) wrapper).bindBannerView(getContext(), this);
            }
            if (wrapper instanceof NativeAdWrapper) {
                this.ad = wrapper;
                ((NativeAdWrapper) wrapper).bindNativeView(getContext(), this);
            }
        }
    }

    public SkinNativeAdView(Context context) {
        // Mask 6 makes both the attribute set and the style attribute take their defaults.
        this(context, null, 0, 6, null);
    }

    public SkinNativeAdView(Context context, AttributeSet attributeSet) {
        // Mask 4 makes only the style attribute take its default.
        this(context, attributeSet, 0, 4, null);
    }

    public SkinNativeAdView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    // Default-argument constructor: bit 2 drops the attribute set, bit 4 the style attribute.
    public SkinNativeAdView(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }
}
