package app.analytics.events;

import app.common.StatisticsLogger;
import sdk.stats.TrackEvent;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;

/**
 * Dialog事件log
 *
 */
public final class DialogEventLogger {

    @NotNull
    public static final DialogEventLogger INSTANCE = new DialogEventLogger();

    /**
     * 上报dialog操作事件
     *
     * @param dialog_act_on_dialog 在弹窗上的操作名称
     * @param dialog_act           弹窗操作
     * @param result               执行结果
     * @param dialog_act_on_page   弹窗操作对应的页面
     * @param params               其余参数
     */
    public final void logDialogAction(@NotNull String dialog_act_on_dialog,
                                @NotNull String dialog_act,
                                @NotNull String result,
                                @NotNull String dialog_act_on_page,
                                @NotNull Pair<String, String>... params) {
        TrackEvent logger = StatisticsLogger.getReporter("dialog_action");
        // The four fixed fields are put before the extra params, so a param with the same key is
        // put after them.
        logger.put("dialog_act", dialog_act);
        logger.put("dialog_act_on_dialog", dialog_act_on_dialog);
        logger.put("result", result);
        logger.put("dialog_act_on_page", dialog_act_on_page);
        for (Pair<String, String> attr : params) {
            logger.put(attr.getFirst(), attr.getSecond());
        }
        logger.send();
    }

    /**
     * Default-argument bridge: bit 4 in mask means result was omitted and bit 8 means
     * dialogActOnPage was omitted; both then become the empty string. Example: mask 12 blanks
     * both, mask 4 only result. The handler argument is ignored.
     */
    public static void logDialogAction$default(DialogEventLogger dialogEventLogger, String dialogActOnDialog, String dialogAct, String result, String dialogActOnPage, Pair[] params, int mask, Object handler) {
        if ((mask & 4) != 0) {
            result = "";
        }
        if ((mask & 8) != 0) {
            dialogActOnPage = "";
        }
        dialogEventLogger.logDialogAction(dialogActOnDialog, dialogAct, result, dialogActOnPage, params);
    }

    /**
     * 上报dialog展示事件
     *
     * @param dialog_show    弹窗名称
     * @param dialog_on_page 该弹窗所在的页面
     */
    public final void logDialogView(@NotNull String dialog_show, @NotNull String dialog_on_page, @NotNull String error_msg) {
        // All three fields are always sent, even when error_msg is empty.
        TrackEvent logger = StatisticsLogger.getReporter("dialog_view");
        logger.put("dialog_show", dialog_show);
        logger.put("dialog_on_page", dialog_on_page);
        logger.put("error_msg", error_msg);
        logger.send();

    }

    /**
     * Bit 4 of mask marks errorMsg as omitted, which then becomes the empty string; other bits and
     * handler are ignored.
     */
    public static void logDialogView$default(DialogEventLogger dialogEventLogger, String dialogShow, String dialogOnPage, String errorMsg, int mask, Object handler) {
        if ((mask & 4) != 0) {
            errorMsg = "";
        }
        dialogEventLogger.logDialogView(dialogShow, dialogOnPage, errorMsg);
    }

}
