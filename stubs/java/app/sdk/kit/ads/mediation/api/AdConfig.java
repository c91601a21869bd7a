// Stand-in for the maker's in-house ad mediation SDK (app side), which is not rebuilt: only the members the app
// calls. It fills no ad: every load reports failure on the main thread, and nothing is ever cached, ready or shown.
package app.sdk.kit.ads.mediation.api;

import app.lib.sdk.ads.core.api.loader.AdProvider;

/** The mediation settings: the platform loaders' factory and where the placement config is fetched. */
public final class AdConfig {
    public final AdProvider factory;
    public final boolean debug;
    public final boolean preload;
    public final String configUrl;

    AdConfig(Builder builder) {
        factory = builder.factory;
        debug = builder.debug;
        preload = builder.preload;
        configUrl = builder.configUrl;
    }

    public static final class Builder {
        private AdProvider factory;
        private boolean debug;
        private boolean preload;
        private String configUrl;

        public Builder setFactory(AdProvider factory) {
            this.factory = factory;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setPreload(boolean preload) {
            this.preload = preload;
            return this;
        }

        public Builder setConfigUrl(String configUrl) {
            this.configUrl = configUrl;
            return this;
        }

        public AdConfig build() {
            return new AdConfig(this);
        }
    }
}
