/*
 * Turns each network change into a transport code through NetworkRepository.resolveTransport,
 * stores that code and restarts a main-dispatcher update job that receives this observer.
 */
package com.miderex.sdk.net;

import android.net.Network;

import androidx.lifecycle.Observer;

import java.util.concurrent.CancellationException;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.Job;

import lib.sdk.net.jobs.TransportUpdateJob;

public final class TransportObserver implements Observer<Network> {
  public final SourceBinder binder;

  public TransportObserver(final SourceBinder binder) {
    this.binder = binder;
  }

  public final void onChanged(final Network network) {
    final int transport = this.binder.repository.resolveTransport(network);
    // A code of 0 means not connected and is ignored, so the last stored transport and its running
    // job stay as they were.
    if (transport != 0) {
      final Job transportJob = this.binder.repository.transportJob;
      if (transportJob != null) {
        transportJob.cancel((CancellationException)null);
      }
      this.binder.repository.transportType = Integer.valueOf(transport);
      this.binder.repository.transportJob = BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getMain(), CoroutineStart.DEFAULT, (Function2)new TransportUpdateJob(this, null));
    }
  }
}
