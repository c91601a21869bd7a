/*
 * Copies each connectivity value into the repository's stored flag and restarts an update
 * coroutine on the main dispatcher. SourceBinder registers it as the observer of the repository's
 * connectivity source. It reaches the shared connected and connectedJob fields through that
 * binder. The launched job receives this observer, so it can reach the same state.
 */
package com.miderex.sdk.net;

import androidx.lifecycle.Observer;

import java.util.concurrent.CancellationException;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.Job;

import lib.sdk.net.jobs.ConnectivityUpdateJob;

public final class ConnectivityObserver implements Observer<Boolean> {
  public final SourceBinder binder;

  public ConnectivityObserver(final SourceBinder binder) {
    this.binder = binder;
  }

  public final void onChanged(final Boolean connected) {
    // A job still running is cancelled on every call, so only the newest update job runs; the
    // stored value stays the latest distinct one.
    final Job connectedJob = this.binder.repository.connectedJob;
    if (connectedJob != null) {
      connectedJob.cancel((CancellationException)null);
    }
    if (this.binder.repository.connected == null || !Intrinsics.areEqual(this.binder.repository.connected, connected)) {
      this.binder.repository.connected = connected;
    }
    // The new job is stored so that the next change can cancel it.
    this.binder.repository.connectedJob = BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getMain(), CoroutineStart.DEFAULT, (Function2)new ConnectivityUpdateJob(this, null));
  }
}
