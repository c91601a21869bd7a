package app.analytics.events;

import app.common.StatisticsLogger;
import sdk.stats.TrackEvent;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;

/**
 * speed test 测试事件log
 *
 */
public final class SpeedTestEventLogger {

    @NotNull
    public static final SpeedTestEventLogger INSTANCE = new SpeedTestEventLogger();

    /**
     * 上报SpeedTest事件
     *
     * @param act         当前事件
     * @param actOnPage   当前事件发生的页面
     * @param attributions 事件属性
     */
    public final void trackSpeedTest(@NotNull String act, @NotNull String actOnPage, @NotNull Pair<String, String>... attributions) {
        // Shares the act and act_on_page keys with page_action, but under its own speed_test event
        // name.
        TrackEvent logger = StatisticsLogger.getReporter("speed_test");
        logger.put("act", act);
        logger.put("act_on_page", actOnPage);
        // Extra attributes are put in array order after the two fixed keys.
        for (Pair<String, String> attr : attributions) {
            logger.put(attr.getFirst(), attr.getSecond());
        }
        logger.send();
    }


}
