package app.analytics.events

import app.common.StatisticsLogger

/**
 * 页面事件log
 *
 */
object PageEventLogger {

    /**
     * A static field form of the object for Java callers.
     */
    @JvmField
    val instance: PageEventLogger = this

    /**
     * 上报页面点击事件
     *
     * @param act          当前点击动作
     * @param act_on_page  该操作所在的页面
     * @param attributions 事件参数
     */
    @JvmStatic
    fun trackPageAction(act: String, act_on_page: String, vararg attributions: Pair<String, String>) {
        // act and act_on_page are put first, then the caller's pairs in order.
        val logger = StatisticsLogger.getReporter("page_action")
        logger.put("act", act)
        logger.put("act_on_page", act_on_page)
        for (attr in attributions) {
            logger.put(attr.first, attr.second)
        }
        // A reporter is fetched on every call and sent once.
        logger.send()
    }

    /**
     * 上报页面展示事件
     *
     * @param page 当前页面
     * @param attributions 事件参数
     */
    @JvmStatic
    fun trackPageView(page: String, vararg attributions: Pair<String, String>) {
        // An empty attributions array sends just the page field.
        val logger = StatisticsLogger.getReporter("page_view")
        // GenericEventLogger.trackPage also ends here, under the page_view name.
        logger.put("page", page)
        for (attr in attributions) {
            logger.put(attr.first, attr.second)
        }
        logger.send()
    }
}
