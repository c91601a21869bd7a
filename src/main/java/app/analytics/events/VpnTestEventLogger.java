package app.analytics.events;

import app.common.StatisticsLogger;
import sdk.stats.TrackEvent;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;

/**
 * Vpn test 测试事件log
 *
 */
public final class VpnTestEventLogger {

    @NotNull
    public static final VpnTestEventLogger INSTANCE = new VpnTestEventLogger();

    /**
     *
     * @param event 事件类型
     * @param attributions 事件参数
     */
    public final void trackVpnTestPoint(@NotNull String event, @NotNull Pair<String, String>... attributions) {
        // Only event is fixed; every other field comes from the caller's pairs.
        TrackEvent logger = StatisticsLogger.getReporter("vpn_test_point");
        logger.put("event", event);
        for (Pair<String, String> attr : attributions) {
            logger.put(attr.getFirst(), attr.getSecond());
        }
        logger.send();
    }


}
