/*
 * Hands out ProtectedSocket instances to code that asks a SocketFactory for sockets, and logs each
 * host or address request through a lazy description object before creating the socket. When a
 * factory instance is constructed, it launches a coroutine on the main dispatcher. That coroutine
 * subscribes forever to NetworkRepository's network LiveData and copies each reported Network into
 * the network field. Companion.getInstance creates one shared instance on demand and stores it in
 * the static instance field through setInstance. The createSocket overloads only check their
 * arguments, log, and leave construction to ProtectedSocket.
 */
package com.miderex.sdk.net.okhttp;

import android.net.Network;

import androidx.lifecycle.Observer;

import com.miderex.core.util.NoLog;
import com.miderex.sdk.net.NetworkRepository;

import common.log.format.message.network.NetworkLogMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

import app.net.ProtectedSocket;

/**
 * Socket factory handing out protected sockets; it also keeps the network reported by NetworkRepository.
 */
public final class ProtectedSocketFactory extends SocketFactory {
    /**
     * Shared factory. It is null until the first Companion.getInstance call creates it, and the
     * static getInstance reads it back.
     */
    public static ProtectedSocketFactory instance;

    /**
     * Singleton accessor holder. Use companion.getInstance() rather than the static getInstance,
     * because the static method can return null.
     */
    public final static Companion companion = new Companion();

    // Latest network reported by NetworkRepository
    public Network network;
    {
        // Starts observing the network LiveData on the main thread
        @DebugMetadata(c = "com.miderex.sdk.net.okhttp.ProtectedSocketFactory$1", f = "ProtectedSocketFactory.kt", l = {}, m = "invokeSuspend")
        final class ObserveNetworkTask extends SuspendLambda implements Function2<Object, Object, Object> {
            @Override
            public final Object invokeSuspend(Object result) {
                // The suspended marker is fetched but not needed, because the body has no
                // suspension point and finishes in this single call.
                IntrinsicsKt.getCOROUTINE_SUSPENDED();
                // Rethrows if the coroutine was resumed with a failure, before any observer is
                // registered.
                ResultKt.throwOnFailure(result);
                // observeForever ignores lifecycles, so the observer stays registered after this
                // coroutine ends. LiveData requires this call on the main thread, and the Main
                // dispatcher below provides that thread.
                NetworkRepository.Companion.getInstance().getNetworkLiveData()
                        .observeForever(new Observer<Network>() {
                            @Override
                            public void onChanged(Network network) {
                                // Each emission overwrites the field, so only the latest reported
                                // network is kept.
                                setNetwork(ProtectedSocketFactory.this, network);
                                NoLog.e("protected",new NetworkLogMessage(network));
                            }
                        });
                return Unit.INSTANCE;
            }

            ObserveNetworkTask(Continuation completion) {
                super(2, completion);
            }

            @Override
            public final Continuation<Unit> create(Object value, Continuation<?> completion) {
                Intrinsics.checkNotNullParameter(completion, "completion");
                // Creates a fresh task for each launch. The value argument is ignored because the
                // body needs no input.
                return (Continuation)(new ObserveNetworkTask(completion));
            }

            @Override
            public final Object invoke(Object coroutineScope, Object continuation) {
                // Runs the new task at once with Unit as its result; this path is taken when the
                // lambda is called directly as a Function2.
                return ((ObserveNetworkTask)(Object)create(coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
            }
        }
        // This runs once for each constructed factory. GlobalScope ties the launch to no
        // lifecycle, and the start is asynchronous. network therefore stays null until the main
        // thread runs the task and the LiveData delivers a value.
        BuildersKt.launch(
                GlobalScope.INSTANCE,
                Dispatchers.getMain(),
                CoroutineStart.DEFAULT,
                new ObserveNetworkTask(null));
    }

    public ProtectedSocketFactory() {
    }

    /**
     * Static setter that the observer callback uses to store the reported network on the given
     * factory.
     */
    public static final void setNetwork(ProtectedSocketFactory factory, Network network) {
        factory.network = network;
    }

    public final static class Companion {
        public Companion() {
        }

        /**
         * Double-checked creation. The unlocked check skips the lock once an instance exists, and
         * the second check inside the class lock stops two racing callers from each installing a
         * factory.
         */
        public final ProtectedSocketFactory getInstance() {
            if (ProtectedSocketFactory.getInstance() == null) {
                synchronized (ProtectedSocketFactory.class) {
                    if (ProtectedSocketFactory.getInstance() == null) {
                        ProtectedSocketFactory.setInstance(new ProtectedSocketFactory());
                    }
                }
            }

            ProtectedSocketFactory factory = ProtectedSocketFactory.getInstance();
            // Throws if the field is still null, which the block above rules out on the same
            // thread.
            Intrinsics.checkNotNull(factory);
            return factory;
        }
    }

    /**
     * Plain field read that creates nothing, so it returns null before the first
     * Companion.getInstance call.
     */
    public final static ProtectedSocketFactory getInstance() {
        return instance;
    }
    /**
     * The only factory path that passes a stream flag to ProtectedSocket. It skips the request
     * logging that the overloads below perform.
     */
    public final Socket createStreamSocket(boolean stream) {
        return new ProtectedSocket(stream);
    }
    @Override
    public Socket createSocket() {
        // Returns an unconnected socket that the caller connects later, so there is no host to
        // log.
        return new ProtectedSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // A null host fails fast with the Kotlin null-check exception naming "host", before any
        // logging or socket creation.
        Intrinsics.checkNotNullParameter(host, "host");
        NoLog.e("protected",new HostPortDescription(host, port));
        return new ProtectedSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        Intrinsics.checkNotNullParameter(address, "address");
        // In the address overloads, the logged host comes from getHostName, which can trigger a
        // reverse DNS lookup when the message is formatted.
        NoLog.e("protected",new AddressPortDescription(address, port));
        return new ProtectedSocket(address, port);
    }
    @Override
    public Socket createSocket(String host, int port, InetAddress clientAddress, int clientPort) throws IOException {
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(clientAddress, "clientAddress");
        NoLog.e("protected",new ClientHostPortDescription(host, port));
        // The remote endpoint and the local client address and port are all passed to
        // ProtectedSocket unchanged.
        return new ProtectedSocket(host, port, clientAddress, clientPort);
    }
    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress clientAddress, int clientPort) throws IOException {
        Intrinsics.checkNotNullParameter(address, "address");
        Intrinsics.checkNotNullParameter(clientAddress, "clientAddress");
        NoLog.e("protected",new ClientAddressPortDescription(address, port));
        return new ProtectedSocket(address, port, clientAddress, clientPort);
    }


    /**
     * In the shown code, only Companion.getInstance calls this, and it does so under the class
     * lock.
     */
    public static final void setInstance(ProtectedSocketFactory factory) {
        instance = factory;
    }
}
