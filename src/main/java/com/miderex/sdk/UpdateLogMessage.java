/*
 * Zero-argument Kotlin lambda that always returns the text "onUpdate"; its static instance serves
 * as UiModeReceiver's log message supplier.
 */
package com.miderex.sdk;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class UpdateLogMessage extends Lambda implements Function0 {
    public static final UpdateLogMessage instance = new UpdateLogMessage();

    public UpdateLogMessage() {
        super(0);
    }

    @Override
    public Object invoke() {
        return "onUpdate";
    }
}
