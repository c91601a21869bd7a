/*
 * Runs a Runnable once the device has network. If NetworkUtils reports a connection, the block
 * runs at once on the caller's thread. Otherwise a CONNECTIVITY_CHANGE receiver is registered on
 * the given context; the first broadcast that finds a connection runs the block and then
 * unregisters the receiver.
 */
package com.norderel.feature.ad.mediator.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.lib.sdk.ads.core.log.AdLog;

import app.log.NetworkUtils;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkStateHelper {
  static {
    new NetworkStateHelper();
  }
  
  // Runs the block now if connected, otherwise once connectivity comes back.
  public static final void whenNetworkConnected(final Context context, final Runnable block) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    Intrinsics.checkParameterIsNotNull(block, "block");
    if (NetworkUtils.isNetworkConnected(context)) {
      AdLog.log("ad-manager", "isNetworkConected");
      block.run();
    } else {
      AdLog.log("ad-manager", "network error, registerReceiver");
      final IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
      BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context receiverContext, Intent intent) {
            // Connectivity is checked through the outer context, not receiverContext. A broadcast
            // that still finds no connection leaves the receiver registered to wait for the next
            // one.
            if (intent != null && Intrinsics.areEqual(intent.getAction(), "android.net.conn.CONNECTIVITY_CHANGE") && NetworkUtils.isNetworkConnected(context)) {
              AdLog.log("ad-manager", "onReceive, isConected");
              block.run();
              // Unregistering after the block keeps later broadcasts from running it again. Each
              // call made while offline registers its own receiver.
              context.unregisterReceiver(this);
            } 
          }
        };
      context.registerReceiver(broadcastReceiver, intentFilter);
    } 
  }
}
