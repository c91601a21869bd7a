/*
 * A shared Kotlin one-argument function that accepts a Throwable, checks it is not null and then
 * discards it, returning Unit, so it can stand in where an error callback is required.
 */
package app.connect;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class NoOpErrorHandler extends Lambda<Unit> implements Function1<Throwable, Unit> {
    public static final NoOpErrorHandler instance = new NoOpErrorHandler();

    public NoOpErrorHandler() {
        super(1);
    }

    @Override
    public Unit invoke(Throwable obj) {
        ignoreError(obj);
        return Unit.INSTANCE;
    }

    /**
     * Throws if handed null, so a null error still fails loudly; any real Throwable is silently
     * dropped.
     */
    public final void ignoreError(Throwable throwable) {
        Intrinsics.checkParameterIsNotNull(throwable, "it");
    }
}
