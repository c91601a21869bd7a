/*
 * Tracks networks reported through the system's default-network callback and publishes two
 * LiveData values: whether any network is up, and which network to use. onAvailable adds the
 * network to an insertion-ordered set, marks availability true and posts the network chosen by
 * selectNetwork. onLost prunes the set and marks availability false only once it is empty.
 * Transport checks ask the ConnectivityManager from AppEnvironment on each call, so they reflect
 * current capabilities rather than the ones passed to the callbacks. Nothing arrives until
 * register has run.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import app.config.AppEnvironment;

import com.miderex.core.util.NoLog;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class DefaultNetworkMonitor extends ConnectivityManager.NetworkCallback implements NetworkRegistrar {

  public final MutableLiveData<Boolean> availableLiveData;
  public final MutableLiveData<Network> networkLiveData;
  /**
   * Insertion-ordered, so "first" in selectNetwork means the earliest network still held; adding a
   * network that is already present keeps its place.
   */
  public Set<Network> networks;

  public DefaultNetworkMonitor(@NonNull final MutableLiveData<Boolean> available,
      @NonNull final MutableLiveData<Network> network) {
    availableLiveData = available;
    networkLiveData = network;
    networks = new LinkedHashSet<>();
  }

  @Override public void onAvailable(@NonNull Network network) {
    super.onAvailable(network);
    networks.add(network);
    // The log message lists only the networks that currently pass hasAnyUsableTransport, and it is
    // built inside the supplier handed to NoLog.
    NoLog.e("NetworkRepository", () -> {
      List<Network> usable = new ArrayList<>();
      for (Network net : networks) {
        if (hasAnyUsableTransport(net)) {
          usable.add(net);
        }
      }
      return "new available network=" + network
          + ", available network is=" + usable;
    });
    // Availability is posted as true before selection, even when the new network turns out to have
    // no usable transport.
    notifyAvailable();
    Network selected = selectNetwork();
    // Falls back to the new network when selectNetwork finds nothing, for example when every
    // tracked network's capabilities come back null, so a network is always posted here.
    postNetwork(selected == null ? network : selected);
  }

  @Override public void onCapabilitiesChanged(@NonNull Network network,
      @NonNull NetworkCapabilities networkCapabilities) {
    super.onCapabilitiesChanged(network, networkCapabilities);
    NoLog.e("NetworkRepository", () -> "network=" + network + " capabilities change");
  }

  @Override public void onLinkPropertiesChanged(@NonNull Network network,
      @NonNull LinkProperties linkProperties) {
    super.onLinkPropertiesChanged(network, linkProperties);
    NoLog.e("NetworkRepository", () -> "network=" + network + " link properties change");
  }

  @Override public void onLosing(@NonNull Network network, int maxMsToLive) {
    super.onLosing(network, maxMsToLive);
    NoLog.e("NetworkRepository", () -> {
      List<Network> usable = new ArrayList<>();
      for (Network net : networks) {
        if (hasAnyUsableTransport(net)) {
          usable.add(net);
        }
      }
      return "network=" + network + " is losing, available network is=" + usable;
    });
  }

  @Override public void onLost(@NonNull Network network) {
    super.onLost(network);
    // Removes the lost network, then drops any remaining network that no longer reports a usable
    // transport, so stale entries can't keep availability true.
    CollectionsKt.removeAll(networks, it -> it.equals(network));
    CollectionsKt.removeAll(networks, it -> !hasAnyUsableTransport(it));
    NoLog.e("NetworkRepository",
        () -> "network=" + network + " has lost, available network is=" + networks);
    // Only an empty set flips availability to false; networkLiveData keeps its last posted value.
    if (networks.size() == 0) {
      notifyUnavailable();
    }
  }

  public void notifyUnavailable() {
    // postValue can be called from the callback thread; several posts made before the main thread
    // runs deliver only the last value.
    availableLiveData.postValue(false);
  }

  public void notifyAvailable() {
    availableLiveData.postValue(true);
  }

  public final void postNetwork(Network network) {
    networkLiveData.postValue(network);
  }

  public final boolean hasTransport(final Network network, final int transport) {
    ConnectivityManager systemService = AppEnvironment.get().getConnectivityManager();
    // A missing manager or an unknown network gives null capabilities, which count as not having
    // the transport.
    NetworkCapabilities capabilities = systemService == null ? null : systemService.getNetworkCapabilities(network);
    return capabilities != null && capabilities.hasTransport(transport);
  }

  // Prefers the first usable network without VPN transport, else the first VPN network.
  public final Network selectNetwork() {
    List<Network> usable = new ArrayList<>();
    for (Network net : networks) {
      if (hasAnyUsableTransport(net)) {
        usable.add(net);
      }
    }
    for (Network net : usable) {
      if (!hasTransport(net, NetworkCapabilities.TRANSPORT_VPN)) {
        return net;
      }
    }
    // This fallback scans every tracked network, not just usable ones. Example: with set {V with
    // only VPN, A with Wi-Fi}, V is skipped as unusable and A is returned. With only V held, the
    // first loop finds nothing and V is returned.
    for (Network net : networks) {
      if (hasTransport(net, NetworkCapabilities.TRANSPORT_VPN)) {
        return net;
      }
    }
    return null;
  }

  public final boolean hasAnyUsableTransport(final Network network) {
    ConnectivityManager systemService = AppEnvironment.get().getConnectivityManager();
    NetworkCapabilities capabilities = systemService == null ? null : systemService.getNetworkCapabilities(network);
    boolean cel =
        capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    boolean wifi =
        capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    boolean ethernet =
        capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    // The Wi-Fi Aware and LoWPAN constants exist only from API 26 and 27, so older devices treat
    // those transports as absent.
    boolean wifiAware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE);
    boolean bluetooth = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
    boolean lowPan = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
        && capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN);
    return cel || wifi || ethernet || wifiAware || bluetooth || lowPan;
  }

  @Override
  public void register(final Context context) {
    // registerDefaultNetworkCallback exists only from API 24; below that no callback is registered
    // and this class never posts to either LiveData.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      ConnectivityManager systemService = AppEnvironment.get().getConnectivityManager();
      if (systemService != null) {
        systemService.registerDefaultNetworkCallback(this);
      }
    }
  }
}
