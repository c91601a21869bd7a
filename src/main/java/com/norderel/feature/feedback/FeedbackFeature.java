package com.norderel.feature.feedback;

import feature.common.api.ContextProvider;
import feature.feedback.api.FeedbackConfig;

/**
 * Holds what the app registers for the feedback screens: its FeedbackConfig (navigation, texts,
 * button) and its ContextProvider.
 */
public final class FeedbackFeature {

    /**
     * Both stay null until register() runs, and a later register() replaces them. Callers must
     * handle null.
     */
    private static FeedbackConfig config;
    private static ContextProvider contextProvider;

    private FeedbackFeature() {
    }

    public static void register(FeedbackConfig feedbackConfig, ContextProvider provider) {
        config = feedbackConfig;
        contextProvider = provider;
    }

    public static FeedbackConfig getConfig() {
        return config;
    }

    public static ContextProvider getContextProvider() {
        return contextProvider;
    }
}
