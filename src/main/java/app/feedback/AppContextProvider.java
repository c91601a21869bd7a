/*
 * Supplies the app-wide VpnApplication as the Context for the common feature API and reports no
 * extra configuration.
 */
package app.feedback;

import android.content.Context;

import com.free.vpn.norderel.VpnApplication;

import feature.common.api.ContextProvider;
import feature.common.api.ExtraConfig;
import kotlin.jvm.internal.Intrinsics;

public final class AppContextProvider implements ContextProvider {
    @Override
    public ExtraConfig getExtraConfig() {
        return null;
    }

    @Override
    public Context getContext() {
        VpnApplication application = VpnApplication.Companion.get();
        // Throws a NullPointerException if the application instance is not available yet, rather
        // than handing out null.
        Intrinsics.checkNotNull(application);
        return application;
    }
}
