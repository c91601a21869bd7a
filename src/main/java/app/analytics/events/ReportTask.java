package app.analytics.events;

/**
 * Runs one init report off the caller's thread, holding the state and the elapsed time fixed when
 * it was queued.
 */
public final class ReportTask implements Runnable {
    public final String state;
    public final long costTime;

    @Override
    public final void run() {
        InitReport report = InitReport.instance;
        // lastState is read when the task runs, not when it was created.
        InitReport.sendInitReportFor(report, state, InitReport.getLastState(report), costTime);
    }

    public ReportTask(String state, long costTime) {
        this.state = state;
        this.costTime = costTime;
    }
}
