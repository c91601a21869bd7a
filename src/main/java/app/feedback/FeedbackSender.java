package app.feedback;

import com.norderel.feature.feedback.FeedbackFeature;

import feature.feedback.api.FeedbackConfig;

/**
 * Entry to the feedback report: opens the feedback form through the registered FeedbackConfig.
 */
public final class FeedbackSender {

    /**
     * Holds only the nested ReportLogger and cannot be instantiated.
     */
    private FeedbackSender() {
    }

    public static final class ReportLogger {

        private ReportLogger() {
        }

        /** Opens the feedback form for a report from {@code from}; level is the report's log level. */
        public static void report(String from, int level) {
            FeedbackConfig config = FeedbackFeature.getConfig();
            // With no registered config, the call does nothing and reports no error.
            if (config != null) {
                config.openFeedback(from);
            }
        }
    }
}
