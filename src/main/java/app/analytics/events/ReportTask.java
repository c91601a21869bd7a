package app.analytics.events;

/**
 * Runs one init report off the caller's thread, holding the state, the one before it and the elapsed time fixed when
 * it was queued.
 */
public final class ReportTask implements Runnable {
    public final String state;
    public final String lastState;
    public final long costTime;

    @Override
    public final void run() {
        InitReport report = InitReport.instance;
        InitReport.sendInitReportFor(report, state, lastState, costTime);
    }

    public ReportTask(String state, String lastState, long costTime) {
        this.state = state;
        this.lastState = lastState;
        this.costTime = costTime;
    }
}
