/*
 * Starts the Facebook and AdMob ad factories, tells the caller once both have finished
 * initializing, and hands out loaders by platform name. Each factory's ready runnable sets its own
 * flag and then calls runWhenReady, so whichever finishes second triggers readyCallback. If a
 * factory's constructor throws, that factory stays null and its flag stays false, and createLoader
 * returns null for that platform.
 */
package ads.factory;

import android.content.Context;

import app.lib.sdk.ads.google.admob.factory.AdMobAdFactory;
import app.lib.sdk.ads.core.facebook.FacebookAdFactory;
import app.lib.sdk.ads.core.api.loader.AdLoader;
import app.lib.sdk.ads.core.api.loader.AdProvider;
import app.sdk.kit.stats.api.TrackEvent;
import app.sdk.kit.stats.proxy.StatisticsProxy;

public class AdFactory implements AdProvider {

    public boolean facebookReady = false;
    public boolean admobReady = false;
    public FacebookAdFactory facebookFactory;
    public AdMobAdFactory admobFactory;

    public AdFactory(Context context) {
        this(context, null);
    }

    public AdFactory(final Context context, final Runnable readyCallback) {
        try {
            facebookFactory = new FacebookAdFactory(context, new Runnable() {
                @Override
                public void run() {
                    facebookReady = true;
                    // For example, if Facebook finishes first, facebookReady is true and
                    // admobReady is false, so nothing runs. When AdMob's runnable later sets
                    // admobReady, both flags are true and readyCallback runs.
                    runWhenReady(readyCallback);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            admobFactory = new AdMobAdFactory(context, new Runnable() {
                @Override
                public void run() {
                    admobReady = true;
                    runWhenReady(readyCallback);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

            // Only an AdMob failure is reported, as an ad_factory_init event with platform admob
            // and status fail; a Facebook failure is only printed.
            TrackEvent event = StatisticsProxy.getReporter("ad_factory_init");
            event.put("platform", "admob");
            event.put("status", "fail");
            event.send();
        }
    }

    // Runs the callback only once both SDKs have finished initializing.
    public final void runWhenReady(final Runnable readyCallback) {
        if (admobReady && facebookReady && readyCallback != null) {
            readyCallback.run();
        }
    }

    @Override
    public AdLoader createLoader(String platform, String format) {
        if ("facebook".equals(platform)) {
            if (facebookFactory != null) {
                return facebookFactory.createLoader(format);
            }
        } else if ("admob".equals(platform)) {
            if (admobFactory != null) {
                // The AdMob factory receives the platform string as well as the format, unlike the
                // Facebook factory.
                return admobFactory.createLoader(platform, format);
            }
        }
        // An unknown platform gets null, and so does a platform whose factory failed to construct.
        return null;
    }
}
