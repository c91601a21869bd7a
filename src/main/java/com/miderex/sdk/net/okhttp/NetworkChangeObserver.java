package com.miderex.sdk.net.okhttp;

import android.net.Network;

import androidx.lifecycle.Observer;

import app.net.NetworkBinder;
import app.net.ProtectedInterceptorTask;

/**
 * Hands every newly reported network on to NetworkBinder for the interceptor of the source task.
 */
public final class NetworkChangeObserver implements Observer<Network>{
    /**
     * The task whose interceptor receives each network.
     */
    public final ProtectedInterceptorTask source;
    public NetworkChangeObserver(ProtectedInterceptorTask source) {
        this.source = source;
    }
    @Override
    public void onChanged(Network network) {
        // Runs on whatever thread the LiveData delivers on; the network may be null when the
        // source reports loss.
        source.interceptor.network = network;
    }
}
