/*
 * Zero-argument function object that yields the fixed log text BigBufferPool passes to NoLog when
 * it allocates a new buffer; the one INSTANCE serves every call.
 */
package com.miderex.core.dns;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class CreateObjectLogMessage extends Lambda<String> implements Function0<String> {
    public static final CreateObjectLogMessage INSTANCE = new CreateObjectLogMessage();
    public CreateObjectLogMessage() {
        super(0);
    }

    public final String invoke() {
        return "create a new object";
    }
}
