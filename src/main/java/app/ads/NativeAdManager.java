/*
 * Serves native and banner ads from NativeAdCache by placement id. loadNativeAd fills the cache,
 * and getNativeAd takes an ad at once and can refill the cache. pickNativeAd returns a cached ad
 * immediately or loads one through NativeAdLoadCallback. isNativeEnabled reads a per-placement
 * boolean from the "native_and_banner_switch" preferences.
 */
package app.ads;

import app.log2.Logger;
import app.sdk.kit.ads.mediation.api.cache.AdLoadListener;
import app.sdk.kit.ads.mediation.api.cache.NativeAdCache;
import app.sdk.kit.ads.mediation.api.model.AdWrapper;
import ads.remoteconfig.AdConfigRegistry;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * Singleton for native and banner ads, called statically; each call first checks the
 * per-placement switch in isNativeEnabled.
 */
public final class NativeAdManager implements Logger {
   public static final NativeAdManager INSTANCE;

   /**
    * Kotlin default-argument bridge: bit 2 marks the callback as omitted, so it becomes null.
    */
   public static void loadNativeAd$default(String id, Function1 callback, int mask, Object marker) {
      if ((mask & 2) != 0) {
         callback = null;
      }

      loadNativeAd(id, callback);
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

   public static final void loadNativeAd(String id) {
      loadNativeAd$default(id, null, 2, null);
   }

   public static final void loadNativeAd(final String id, final Function1<? super Boolean, Unit> callback) {
      Intrinsics.checkNotNullParameter(id, "id");
      // For a disabled or already cached placement the method returns without calling the
      // callback, so callers cannot rely on it firing.
      if (INSTANCE.isNativeEnabled(id)) {
         if (!NativeAdCache.isCached(id)) {
            INSTANCE.logInfo("load ad, " + id);
            // The listener captures id and callback; a null callback only suppresses the
            // notification, and the load still runs.
            NativeAdCache.load(id, new AdLoadListener() {
               @Override
               public final void onLoadResult(boolean result) {
                  NativeAdManager.INSTANCE.logInfo("load ad, " + id + ", result: " + result);
                  Function1<? super Boolean, Unit> listener = callback;
                  if (listener != null) {
                     listener.invoke(result);
                  }

               }
            });
         } else {
            INSTANCE.logInfo("load has cache, " + id);
         }

      }
   }

   public static AdWrapper getNativeAd$default(NativeAdManager manager, String placementId, boolean preloadNext, int mask, Object marker) {
      if ((mask & 2) != 0) {
         // Bit 2 marks preloadNext as omitted, and its default is true.
         preloadNext = true;
      }

      return manager.getNativeAd(placementId, preloadNext);
   }

   public static AdWrapper getNativeAd(String placementId) {
      // The mask discards the false, so getNativeAd(id) behaves as getNativeAd(id, true).
      return getNativeAd$default(INSTANCE, placementId, false, 2, null);
   }

   public static AdWrapper getNativeAd(String placementId, boolean preloadNext) {
      Intrinsics.checkNotNullParameter(placementId, "placementId");
      if (!INSTANCE.isNativeEnabled(placementId)) {
         return null;
      } else {
         AdWrapper ad = NativeAdCache.get(placementId);
         INSTANCE.logInfo("get ad " + placementId + ", cache: " + (ad != null));
         // After the ad is taken, a load starts only if no other ad remains cached for this
         // placement. It goes through loadNativeAd, which checks the switch and the cache again.
         if (!NativeAdCache.isCached(placementId) && preloadNext) {
            INSTANCE.logInfo("preload next");
            loadNativeAd$default(placementId, null, 2, null);
         }

         // Null when the cache was empty; any load just started does not change what this call
         // returns.
         return ad;
      }
   }

   public static void pickNativeAd(String placementId, Function2<? super Boolean, ? super AdWrapper, Unit> callback) {
      Intrinsics.checkNotNullParameter(placementId, "placementId");
      Intrinsics.checkNotNullParameter(callback, "callback");
      // A disabled placement never invokes the callback.
      if (!INSTANCE.isNativeEnabled(placementId)) {
        return;
      } else {
         AdWrapper ad = NativeAdCache.get(placementId);
         INSTANCE.logInfo("pick ad " + placementId + ", cache: " + (ad != null));
         if (ad == null) {
            NativeAdCache.load(placementId, new NativeAdLoadCallback(placementId, callback));
         } else {
            // True marks an ad served from cache, and NativeAdLoadCallback passes false for one
            // loaded on demand. A preload then replaces the ad just taken.
            callback.invoke(true, ad);
            INSTANCE.logInfo("preload next, " + placementId);
            NativeAdCache.preload(placementId);
         }
      }
   }

   // Banner placements are disabled unless switched on in the config.
   public final boolean isNativeEnabled(String id) {
      Intrinsics.checkNotNullParameter(id, "id");
      return AdConfigRegistry.getPreferences("buss", "native_and_banner_switch")
              .getBoolean(id, !kotlin.text.StringsKt.contains((CharSequence)id, (CharSequence)"banner", true));
   }

   @Override
   public String getTAG() {
      return "ad-native";
   }

   static {
      NativeAdManager instance = new NativeAdManager();
      INSTANCE = instance;
   }
}
