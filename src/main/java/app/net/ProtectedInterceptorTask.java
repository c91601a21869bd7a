/*
 * Suspend lambda whose body only rethrows a failed resume result and otherwise completes with
 * Unit. invoke runs that body directly on this instance. The public interceptor field can be set
 * by other code.
 */
package app.net;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class ProtectedInterceptorTask extends SuspendLambda
        implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {

    public NetworkBinder interceptor;

    protected ProtectedInterceptorTask() {
        super(0);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        return invokeSuspend(Unit.INSTANCE);
    }
}
