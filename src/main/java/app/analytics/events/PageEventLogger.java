package app.analytics.events;

import app.common.StatisticsLogger;
import sdk.stats.TrackEvent;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;

/**
 * 页面事件log
 *
 */
public final class PageEventLogger {

    @NotNull
    public static final PageEventLogger INSTANCE = new PageEventLogger();

    /**
     * 上报页面点击事件
     *
     * @param act          当前点击动作
     * @param act_on_page  该操作所在的页面
     * @param attributions 事件参数
     */
    public final void trackPageAction(@NotNull String act,
                                @NotNull String act_on_page,
                                @NotNull Pair<String, String>... attributions) {
        // act and act_on_page are put first, then the caller's pairs in order.
        TrackEvent logger = StatisticsLogger.getReporter("page_action");
        logger.put("act", act);
        logger.put("act_on_page", act_on_page);
        for (Pair<String, String> attr : attributions) {
            logger.put(attr.getFirst(), attr.getSecond());
        }
        logger.send();
    }

    /**
     * 上报页面展示事件
     *
     * @param page 当前页面
     * @param attributions 事件参数
     */
    public final void trackPageView(@NotNull String page, @NotNull Pair<String, String>... attributions) {
        // An empty attributions array sends just the page field.
        TrackEvent logger = StatisticsLogger.getReporter("page_view");
        logger.put("page", page);
        for (Pair<String, String> attr : attributions) {
            logger.put(attr.getFirst(), attr.getSecond());
        }
        logger.send();
    }


}
