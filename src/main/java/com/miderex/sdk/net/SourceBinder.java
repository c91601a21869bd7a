/*
 * Runs once as a main-dispatcher coroutine launched from the NetworkRepository constructor and
 * wires the repository's mediators to its raw sources. The connectivity source feeds the connected
 * mediator through ConnectivityObserver. The network source feeds both the transport mediator,
 * through TransportObserver, and the network mediator, through NetworkForwarder. Each observer
 * keeps this binder so it can reach the repository's shared fields.
 */
package com.miderex.sdk.net;

import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

@DebugMetadata(c = "com.miderex.sdk.net.NetworkRepository$1", f = "NetworkRepository.kt", l = {}, m = "invokeSuspend")
public final class SourceBinder extends SuspendLambda implements Function2<Object, Object, Object> {
  public final NetworkRepository repository;

  public SourceBinder(final NetworkRepository repository, Continuation<?> completion) {
    super(2, (Continuation)completion);
    this.repository = repository;
  }

  // Builds a fresh instance that carries the same repository and a real continuation, because the
  // instance handed to launch was built with null.
  public final Continuation<Unit> create(Object value, final Continuation<?> completion) {
    Intrinsics.checkNotNullParameter(completion, "completion");
    return (Continuation<Unit>)(Continuation)new SourceBinder(this.repository, completion);
  }

  public final Object invoke(final Object coroutineScope, final Object continuation) {
    return ((SourceBinder)(Object)this.create(coroutineScope, (Continuation)continuation)).invokeSuspend(Unit.INSTANCE);
  }

  public final Object invokeSuspend(final Object result) {
    IntrinsicsKt.getCOROUTINE_SUSPENDED();
    ResultKt.throwOnFailure(result);
    this.repository.getConnectedLiveData().addSource(this.repository.getConnectivityState(), new ConnectivityObserver(this));
    this.repository.getTransportLiveData().addSource(this.repository.getNetworkState(), new TransportObserver(this));
    this.repository.getNetworkLiveData().addSource(this.repository.getNetworkState(), new NetworkForwarder(this));
    return Unit.INSTANCE;
  }
}
