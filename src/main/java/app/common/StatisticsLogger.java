/*
 * Reaches the stats and log upload services found through ServiceLocator. It looks up event
 * reporters and sends or flushes buffered logs.
 */
package app.common;

import app.sdk.kit.log.upload.LogRequest;
import app.sdk.kit.log.upload.LogService;
import app.sdk.kit.stats.api.TrackEvent;
import app.sdk.kit.stats.proxy.ServiceLocator;
import app.sdk.kit.stats.proxy.StatisticsProxy;

import kotlin.jvm.internal.Intrinsics;

public final class StatisticsLogger {
   public static final StatisticsLogger INSTANCE = new StatisticsLogger();

   public final String getBaseUrl() {
      return "https://l.backend.example";
   }

   public final String getLogPath() {
      return "/api/log/addlogs";
   }

   public static TrackEvent getReporter(String eventCode) {
      Intrinsics.checkNotNullParameter(eventCode, "eventCode");
      TrackEvent reporter = StatisticsProxy.getReporter(eventCode);
      // Throws if StatisticsProxy returns no reporter for the code, so callers always get a
      // non-null TrackEvent.
      Intrinsics.checkNotNullExpressionValue(reporter, "StatisticsProxy.getReporter(eventCode)");
      return reporter;
   }

   public static void sendLogs() {
      LogRequest.Builder builder = new LogRequest.Builder();
      builder.setCompress(false);
      builder.setBaseUrl(INSTANCE.getBaseUrl());
      builder.setPath(INSTANCE.getLogPath());
      builder.setRetry(true);
      // The request targets getBaseUrl plus getLogPath, uncompressed, with retry on.
      LogRequest request = builder.build();
      ServiceLocator.get(LogService.class).send(request);
   }

   public static void flushLogs() {
      ServiceLocator.get(LogService.class).flush();
   }
}
