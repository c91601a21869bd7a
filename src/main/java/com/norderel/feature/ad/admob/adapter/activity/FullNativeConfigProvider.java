package com.norderel.feature.ad.admob.adapter.activity;

import shared.ads.feature.remoteconfig.publish.AdConfigRegistry;
import shared.ads.feature.remoteconfig.publish.NativeAdConfig;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Supplies the lazy full-native config; it is looked up on first use, not at class load.
 */
public final class FullNativeConfigProvider extends Lambda<NativeAdConfig> implements Function0<NativeAdConfig> {
    public static final FullNativeConfigProvider INSTANCE;

    @Override
    public final NativeAdConfig invoke() {
        // Looks up the full_native_control config in the buss namespace.
        return AdConfigRegistry.INSTANCE.getConfig("buss", "full_native_control");
    }

    public FullNativeConfigProvider() {
        super(0);
    }

    static {
        FullNativeConfigProvider provider = new FullNativeConfigProvider();
        INSTANCE = provider;
    }
}
