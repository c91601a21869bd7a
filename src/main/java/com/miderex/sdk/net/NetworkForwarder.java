/*
 * Relays each network value from the repository's network source into its network mediator;
 * postValue hands it over asynchronously, so this may run on any thread.
 */
package com.miderex.sdk.net;

import android.net.Network;

import androidx.lifecycle.Observer;

public final class NetworkForwarder implements Observer<Network> {
  public final SourceBinder binder;

  public NetworkForwarder(final SourceBinder binder) {
    this.binder = binder;
  }

  public final void onChanged(final Network value) {
    this.binder.repository.getNetworkLiveData().postValue(value);
  }
}
