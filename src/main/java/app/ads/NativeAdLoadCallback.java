/*
 * Listens for a native ad load that pickNativeAd starts when the cache is empty. It hands the
 * loaded ad to the caller, then schedules a preload for the same placement.
 */
package app.ads;

import app.client.core.base.support.Tasks;
import app.sdk.kit.ads.mediation.api.cache.AdLoadListener;
import app.sdk.kit.ads.mediation.api.cache.NativeAdCache;
import app.sdk.kit.ads.mediation.api.model.AdWrapper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class NativeAdLoadCallback implements AdLoadListener {
   /**
    * Receives false with the ad here, while pickNativeAd passes true for an ad already cached, so
    * the flag tells the caller which path produced it.
    */
   public final Function2 callback;
   public final String placementId;

   public NativeAdLoadCallback(String placementId, Function2 callback) {
      this.placementId = placementId;
      this.callback = callback;
   }

   @Override
   public final void onLoadResult(boolean result) {
      NativeAdManager.INSTANCE.logInfo("load ad " + this.placementId + ", result: " + result);
      // On a failed load, or on a successful load whose cache lookup returns null, the callback is
      // never invoked, yet the preload below still runs.
      if (result) {
         AdWrapper ad = NativeAdCache.get(this.placementId);
         if (ad != null) {
            this.callback.invoke(false, ad);
         }
      }

      // Preloads the next ad for this placement after a short delay.
      final class PreloadNextTask extends Lambda implements Function0 {
         @Override
         public Object invoke() {
            this.preloadNext();
            return Unit.INSTANCE;
         }

         public final void preloadNext() {
            NativeAdManager.INSTANCE.logInfo("preload next, " + NativeAdLoadCallback.this.placementId);
            NativeAdCache.preload(NativeAdLoadCallback.this.placementId);
         }

         public PreloadNextTask() {
            super(0);
         }
      }
      // The preload runs 100 ms later whatever the load result was.
      Tasks.runDelayed(100L, new PreloadNextTask());
   }
}
