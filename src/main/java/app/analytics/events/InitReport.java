/*
 * Reports how app start-up is progressing. init() records a start time and sets the previous state
 * to "init". Each reportState(state) call then logs the state, works out the milliseconds since
 * that start time and queues a ReportTask on the thread pool. The task carries the new state, the
 * previous state and the elapsed time. It later calls back into the shared instance to send an
 * "init_report" event with those three fields. The start time and previous state are static and
 * shared, so reportState should follow init. Without init, the elapsed time comes out near 0 and
 * the first previous state is empty.
 */
package app.analytics.events;

import app.common.StatisticsLogger;
import app.log2.Logger;
import app.sdk.kit.stats.api.TrackEvent;
import toolkit.thread.ThreadPool;

import org.jetbrains.annotations.NotNull;

public final class InitReport implements Logger {

    /**
     * Stays 0 until init runs; reportState treats 0 as having no start time and measures from the
     * current time instead.
     */
    public static long initStartTime;

    public static String lastState = "";

    public static final InitReport instance;

    /*
     * 初始化
     * */
    public final void init() {
        initStartTime = System.currentTimeMillis();
        lastState = "init";
    }

    /*
     * 发送上报
     * */
    public final void reportState(String state) {
        StringBuilder sb = new StringBuilder();
        sb.append("report: ");
        sb.append(state);
        log(sb.toString());
        long startTime = initStartTime;
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
        }
        // Example: init at 1000 ms and a report at 1450 ms give a cost time of 450.
        ReportTask task = new ReportTask(state, lastState, System.currentTimeMillis() - startTime);
        ThreadPool.execute(0, task);
        // The task holds the state before this one, so a later report cannot change what it sends.
        lastState = state;
    }

    @Override
    public void log(String text, Throwable exception, boolean flag) {
        Logger.DefaultImpls.log(this, text, exception, flag);
    }

    @Override
    public void logException(Throwable exception) {
        Logger.DefaultImpls.logException(this, exception);
    }

    @Override
    public void log(String text) {
        Logger.DefaultImpls.log(this, text);
    }


    public final void sendInitReport(String state, String lastState, long costTime) {
        try {
            TrackEvent logger = StatisticsLogger.getReporter("init_report");
            logger.put("state", state);
            logger.put("last_state", lastState);
            // The cost time is sent as text, like the other two fields.
            logger.put("cost_time", String.valueOf(costTime));
            logger.sendWithMode(1);
        } catch (Throwable t) {
            // A failure while building or sending the event is logged here and does not propagate
            // to the pool thread.
            Logger.DefaultImpls.log(this, "error", t, false);
        }
    }

    @Override
    @NotNull
    public String getTAG() {
        return "init-report";
    }

    static {
        instance = new InitReport();
    }

    public static final String getLastState(InitReport $this) {
        return lastState;
    }

    /**
     * Static entry point that ReportTask uses to reach the shared instance's send method.
     */
    public static final void sendInitReportFor(InitReport $this, String state, String lastState, long costTime) {
        $this.sendInitReport(state, lastState, costTime);
    }
}
