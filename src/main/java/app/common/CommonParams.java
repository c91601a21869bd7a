/*
 * Supplies the network layer's ParamProvider with common request parameters. It returns empty
 * defaults for locale, region, start type and public params, plus one shared map of extra
 * parameters that callers fill and drain through putExtraParam and removeExtraParam.
 */
package app.common;

import com.norderel.feature.network.publish.config.ParamProvider;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.Map;

public final class CommonParams implements ParamProvider {
   public static final CommonParams.Companion companion = new CommonParams.Companion((DefaultConstructorMarker)null);
   public static final CommonParams INSTANCE = new CommonParams();
   /**
    * getExtraPublicParam returns this map itself, so later puts and removes show to anyone holding
    * it; a put with an existing key overwrites.
    */
   public final Map<String, String> extraParams = new HashMap<>();

   public static final CommonParams getInstance() {
      return INSTANCE;
   }

   @Override
   public Map<String, String> getAllPublicParams() {
      // A new empty map on each call, unlike the shared extra map.
      return new HashMap<>();
   }

   @Override
   public String getAppLocale() {
      return "";
   }

   @Override
   public String getAppRegion() {
      return "";
   }

   @Override
   public Map<String, String> getExtraPublicParam() {
      return this.extraParams;
   }

   @Override
   public String getStartType() {
      return "";
   }

   public final void putExtraParam(String key, String value) {
      Intrinsics.checkNotNullParameter(key, "key");
      Intrinsics.checkNotNullParameter(value, "value");
      this.extraParams.put(key, value);
   }

   public final void removeExtraParam(String key) {
      Intrinsics.checkNotNullParameter(key, "key");
      // Removing a key that is not present does nothing.
      if (this.extraParams.containsKey(key)) {
         this.extraParams.remove(key);
      }

   }

   public static final class Companion {
      public Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      public final CommonParams getInstance() {
         return CommonParams.getInstance();
      }
   }
}
