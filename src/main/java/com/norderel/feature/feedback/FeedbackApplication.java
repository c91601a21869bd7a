/*
 * Application subclass that stores a static reference to itself in onCreate, which can then be
 * read through getInstance or the Companion accessor.
 */
package com.norderel.feature.feedback;

import android.app.Application;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * <p>
 * The Central Application class
 * </p>
 */
public final class FeedbackApplication extends Application {

    public static FeedbackApplication instance;

    public static final Companion companion = new Companion(null);

    @Override
    public void onCreate() {
        super.onCreate();

        // Set only here, so getInstance returns null if it is called before the application's
        // onCreate runs.
        instance = this;


    }


    public static final class Companion {
        public Companion() {
        }

        public final FeedbackApplication getInstance() {
            return FeedbackApplication.getInstance();
        }

        /**
         * The companion field initializer uses this constructor. It ignores the marker and
         * delegates to the no-argument constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

    }

    /////////////////////////////////////////////////////////////////////////
    //
    // static methods
    //
    /////////////////////////////////////////////////////////////////////////

    public static final FeedbackApplication getInstance() {
        return instance;
    }
}
