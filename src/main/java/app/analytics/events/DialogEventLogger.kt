package app.analytics.events

import app.common.StatisticsLogger

/**
 * Dialog事件log
 *
 */
object DialogEventLogger {

    /**
     * Lets Java callers reach the object as DialogEventLogger.instance.
     */
    @JvmField
    val instance: DialogEventLogger = this

    /**
     * 上报dialog操作事件
     *
     * @param dialog_act_on_dialog 在弹窗上的操作名称
     * @param dialog_act           弹窗操作
     * @param result               执行结果
     * @param dialog_act_on_page   弹窗操作对应的页面
     * @param params               其余参数
     */
    @JvmStatic
    @JvmOverloads
    fun logDialogAction(dialog_act_on_dialog: String,
                        dialog_act: String,
                        result: String = "",
                        dialog_act_on_page: String = "",
                        vararg params: Pair<String, String>) {
        // With the defaults, result and page are empty strings. They are still put and sent.
        val logger = StatisticsLogger.getReporter("dialog_action")
        // The four fixed fields are put before the extra params, so a param with the same key is
        // put after them.
        logger.put("dialog_act", dialog_act)
        logger.put("dialog_act_on_dialog", dialog_act_on_dialog)
        logger.put("result", result)
        logger.put("dialog_act_on_page", dialog_act_on_page)
        for (attr in params) {
            logger.put(attr.first, attr.second)
        }
        // Sent once, after all the puts. A reporter is fetched on every call.
        logger.send()
    }

    /**
     * 上报dialog展示事件
     *
     * @param dialog_show    弹窗名称
     * @param dialog_on_page 该弹窗所在的页面
     */
    @JvmStatic
    @JvmOverloads
    fun logDialogView(dialog_show: String, dialog_on_page: String, error_msg: String = "") {
        // All three fields are always sent, even when error_msg is empty.
        val logger = StatisticsLogger.getReporter("dialog_view")
        logger.put("dialog_show", dialog_show)
        logger.put("dialog_on_page", dialog_on_page)
        logger.put("error_msg", error_msg)
        logger.send()
    }
}
