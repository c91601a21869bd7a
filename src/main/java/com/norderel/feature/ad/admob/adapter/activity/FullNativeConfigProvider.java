/*
 * Singleton initializer for FullAdActivity's lazy config. invoke looks up the
 * "full_native_control" section under "buss" in AdConfigRegistry. Every call repeats the lookup,
 * and the activity's lazy wrapper limits this to one lookup per instance.
 */
package com.norderel.feature.ad.admob.adapter.activity;

import ads.remoteconfig.AdConfigRegistry;
import ads.remoteconfig.RemoteConfigSection;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class FullNativeConfigProvider extends Lambda<RemoteConfigSection> implements Function0<RemoteConfigSection> {
    public static final FullNativeConfigProvider INSTANCE;

    @Override
    public final RemoteConfigSection invoke() {
        return AdConfigRegistry.getPreferences("buss", "full_native_control");
    }

    public FullNativeConfigProvider() {
        super(0);
    }

    static {
        FullNativeConfigProvider provider = new FullNativeConfigProvider();
        INSTANCE = provider;
    }
}
