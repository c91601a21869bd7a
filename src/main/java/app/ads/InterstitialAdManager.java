/*
 * Exposes static calls that set up the ad mediation layer and load, check, show and release
 * interstitials by placement id. init builds an AdConfig with an AdFactory and a stored config
 * URL, then hands it to the ServerCache found through ServiceLocator. Loading goes through
 * AdManager or InterstitialCache. It runs either as one serial batch or placement by placement,
 * chosen by a boolean preference read through interstitialSerialStore. Each show first asks
 * ad.control.AdManager whether the placement may show, and records the show there only when the
 * mediation show returns true. All calls share the one INSTANCE, which carries the log tag and the
 * preference delegate.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;

import app.base.BaseAdManager;
import app.log2.Logger;
import app.sdk.kit.ads.control.core.log.AdLog;
import app.sdk.kit.ads.control.core.manager.AdManager;
import app.sdk.kit.ads.mediation.api.AdConfig;
import app.sdk.kit.ads.mediation.api.ServerCache;
import app.sdk.kit.ads.mediation.api.cache.InterstitialCache;
import ads.factory.AdFactory;
import ads.remoteconfig.AdConfigRegistry;
import app.sdk.kit.stats.proxy.ServiceLocator;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;

import java.util.Iterator;
import java.util.List;

/**
 * Singleton front end for interstitial ads, called statically. It logs failures from init and show
 * instead of passing them to the caller.
 */
public final class InterstitialAdManager extends BaseAdManager implements Logger {
   /**
    * Holds the property reference passed as the key to interstitialSerialStore.getValue; the
    * static block fills it before INSTANCE exists.
    */
   public static final KProperty[] delegatedProperties;
   public static final InterstitialAdManager INSTANCE;
   /**
    * Created in the static block by BaseAdManager.booleanPreference with key "interstitial_serial"
    * and true as its second argument; getInterstitialSerial reads it.
    */
   public static final kotlin.properties.ReadOnlyProperty interstitialSerialStore;

   public InterstitialAdManager() {
      // init reads its preferences from AdConfigRegistry with the same two names in the order
      // "buss", "ad".
      super("ad", "buss");
   }

   public void logDebug(String text) {
      Intrinsics.checkNotNullParameter(text, "text");
      Logger.DefaultImpls.logDebug(this, text);
   }

   public void logInfo(String text) {
      Intrinsics.checkNotNullParameter(text, "text");
      Logger.DefaultImpls.logInfo(this, text);
   }

   @Override
   public void log(String text, Throwable exception, boolean report) {
      Intrinsics.checkNotNullParameter(text, "text");
      Intrinsics.checkNotNullParameter(exception, "exception");
      Logger.DefaultImpls.log(this, text, exception, report);
   }

   @Override
   public void logException(Throwable exception) {
      Intrinsics.checkNotNullParameter(exception, "exception");
      Logger.DefaultImpls.logException(this, exception);
   }

   @Override
   public String getTAG() {
      return "ad-manager";
   }

   public static void init(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      // If ServiceLocator has no ServerCache, the config is still built but not applied, and the
      // loader is still switched off serial mode.
      ServerCache serverCache = ServiceLocator.get(ServerCache.class);
      // The stored "config_url" value wins; the built-in endpoint is used only when none is
      // stored.
      String configUrl = AdConfigRegistry.getPreferences("buss", "ad")
              .getString("config_url", "https://api.backend.example/vapi/adserver/mediation/get");
      AdLog.INSTANCE.setEnabled(false);

      try {
         AdConfig.Builder builder = new AdConfig.Builder();
         builder.setFactory(new AdFactory(context));
         builder.setDebug(false);
         builder.setPreload(false);
         builder.setConfigUrl(configUrl);
         builder.setDebug(false);
         AdConfig config = builder.build();
         if (serverCache != null) {
            serverCache.init(config);
         }

         // The loader is left non-serial; loadInterstitials picks serial or parallel per call from
         // the stored flag instead.
         AdManager.loader.setSerial(false);
      } catch (Exception error) {
         Logger.DefaultImpls.log(INSTANCE, "error", error, false);
      }

   }

   /**
    * Kotlin default-argument bridge: bit 2 marks the callback as omitted, so mask 2 turns it into
    * null; marker is ignored.
    */
   public static void preloadInterstitial$default(InterstitialAdManager manager, String placementId, Function1 callback, int mask, Object marker) {
      if ((mask & 2) != 0) {
         callback = null;
      }

      manager.preloadInterstitial(placementId, callback);
   }

   public static void preloadInterstitial(String placementId, Function1<? super Boolean, Unit> callback) {
      Intrinsics.checkNotNullParameter(placementId, "placementId");
      INSTANCE.logInfo("prepareInterstitialAd: " + placementId);
      // A load listener is registered only when a callback is given; the load itself starts either
      // way.
      if (callback != null) {
         AdManager.loader.setLoadListener(placementId, callback);
      }

      // Mask 2 tells AdManager to replace the false second argument with its own default.
      AdManager.load$default(placementId, false, 2, null);
   }

   public static void loadInterstitialWithActivity(Activity activity, String placementId, Function0<Unit> callback) {
      Intrinsics.checkNotNullParameter(activity, "activity");
      Intrinsics.checkNotNullParameter(placementId, "placementId");
      Intrinsics.checkNotNullParameter(callback, "callback");
      // InterstitialCache receives the callback as a Runnable through CallbackRunnable.
      InterstitialCache.loadWithActivity(activity, placementId, new CallbackRunnable(callback));
   }

   public static boolean showInterstitial(String placementId) {
      Intrinsics.checkNotNullParameter(placementId, "placementId");

      // The daily caps and cooldowns of ad.control.AdManager come first; a show counts toward them.
      if (!ad.control.AdManager.INSTANCE.canShowSub(placementId, null, false)) {
         return false;
      }
      // A denial from canShowSub returns false without logging, and the ad is not asked to show.
      boolean shown;
      try {
         // Mask 2 makes the false second argument take AdManager's default.
         shown = AdManager.show$default(placementId, false, 2, null);
         if (shown) {
            // Recording happens only after a successful show, so a failed or thrown show never
            // counts toward the limits.
            ad.control.AdManager.INSTANCE.recordShow(placementId);
            INSTANCE.logInfo("showInterstitialAd: " + placementId);
         }
      } catch (Throwable error) {
         // Throwable is caught, so even an Error from the show path becomes a logged false.
         Logger.DefaultImpls.log(INSTANCE, "showInterstitialAd error", error, false);
         shown = false;
      }

      return shown;
   }

   /**
    * Bit 2 of the mask means the caller left the callback out, so nothing runs after the ad.
    */
   public static boolean showInterstitialWithCallback$default(InterstitialAdManager manager, String placementId, Function0 callback, int mask, Object marker) {
      // The omitted callback becomes a no-op that returns Unit, which satisfies the non-null check
      // in the two-argument overload.
      if ((mask & 2) != 0) {
         callback = new Function0<Unit>() {
            @Override
            public Unit invoke() {
               return Unit.INSTANCE;
            }
         };
      }

      return showInterstitialWithCallback(placementId, callback);
   }

   public static boolean showInterstitialWithCallback(String placementId) {
      // The null is replaced by the no-op because of mask 2, before the null check in the overload
      // it calls.
      return showInterstitialWithCallback$default(INSTANCE, placementId, null, 2, null);
   }

   public static boolean showInterstitialWithCallback(String placementId, Function0<Unit> callback) {
      Intrinsics.checkNotNullParameter(placementId, "placementId");
      Intrinsics.checkNotNullParameter(callback, "callback");

      if (!ad.control.AdManager.INSTANCE.canShowSub(placementId, null, false)) {
         return false;
      }
      boolean shown;
      try {
         // The callback goes to AdManager.show; when it runs is up to that call.
         shown = AdManager.show(placementId, null, false, callback);
         if (shown) {
            ad.control.AdManager.INSTANCE.recordShow(placementId);
            INSTANCE.logInfo("showInterstitialAd: " + placementId);
         }
      } catch (Throwable error) {
         Logger.DefaultImpls.log(INSTANCE, "showInterstitialAd error", error, false);
         shown = false;
      }

      return shown;
   }

   public static boolean isInterstitialReady(String placementId) {
      Intrinsics.checkNotNullParameter(placementId, "placementId");
      // Mask 2 lets AdManager substitute the default for the false second argument.
      return AdManager.isReady$default(placementId, false, 2, null);
   }

   public static boolean hasInterstitialCache(String placementId) {
      Intrinsics.checkNotNullParameter(placementId, "placementId");
      return InterstitialCache.hasCache(placementId);
   }

   public static void releaseInterstitial(String placementId) {
      Intrinsics.checkNotNullParameter(placementId, "placementId");
      InterstitialCache.release(placementId);
   }

   public static void loadInterstitials(List<String> placementIds) {
      Intrinsics.checkNotNullParameter(placementIds, "placementIds");
      // The stored flag is read on each call, with true as its default, so a changed preference
      // affects the next batch.
      if (INSTANCE.getInterstitialSerial()) {
         INSTANCE.logDebug("load interstitial serial: " + placementIds.size());
         // The whole list goes to the loader in one call; it decides the order.
         AdManager.loader.loadSerial(placementIds);
      } else {
         INSTANCE.logDebug("load interstitial parallel");
         // Each placement is preloaded with no callback; an empty list only logs the mode.
         Iterator<String> iterator = placementIds.iterator();

         while(iterator.hasNext()) {
            String placementId = iterator.next();
            INSTANCE.logInfo("load interstitial: " + placementId);
            preloadInterstitial$default(INSTANCE, placementId, null, 2, null);
         }
      }

   }

   public final boolean getInterstitialSerial() {
      // The Boolean is unboxed, so the delegate must not return null.
      return (Boolean)interstitialSerialStore.getValue(this, delegatedProperties[0]);
   }

   static {
      // The order matters: the property array must exist before getValue can be called, and
      // INSTANCE must exist before its booleanPreference can create the store.
      KProperty[] properties = new KProperty[1];
      kotlin.jvm.internal.PropertyReference1Impl reference = new kotlin.jvm.internal.PropertyReference1Impl(InterstitialAdManager.class, "interstitialSerial", "getInterstitialSerial()Z", 0);
      kotlin.jvm.internal.Reflection.property1(reference);
      properties[0] = reference;
      delegatedProperties = properties;
      InterstitialAdManager instance = new InterstitialAdManager();
      INSTANCE = instance;
      interstitialSerialStore = instance.booleanPreference("interstitial_serial", true);
   }
}
