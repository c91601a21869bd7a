package app.analytics.events;

import app.common.StatisticsLogger;
import sdk.stats.TrackEvent;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;

/**
 * 通用事件上报Logger
 *
 */
public final class GenericEventLogger {

    @NotNull
    public static final GenericEventLogger INSTANCE = new GenericEventLogger();


    /**
     * 上报自定义事件
     *
     * @param name         事件名称
     * @param attributions 事件参数
     */
    public final void track(@NotNull String name, @NotNull Pair<String, String>... attributions) {
        // Each call opens a fresh reporter for the event name; pairs are added in order, so a
        // repeated key is put again and whatever put does with it decides the result.
        TrackEvent logger = StatisticsLogger.getReporter(name);
        for (Pair<String, String> attr : attributions) {
            logger.put(attr.getFirst(), attr.getSecond());
        }
        // Nothing is sent until every attribute has been put; an empty attributions array still
        // sends the bare event.
        logger.send();
    }


}
