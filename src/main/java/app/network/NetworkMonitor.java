/*
 * Performs the same tracking and selection as the default-network monitor, but registers through a
 * plain NetworkRequest. Callbacks therefore arrive for every network matching that request rather
 * than only the system default, so several networks can be held at once and selectNetwork chooses
 * among them. onAvailable adds the network, signals availability and posts a chosen network, while
 * onLost prunes the set and signals unavailability once nothing is left. The capability, link and
 * losing callbacks only defer to the superclass.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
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

public final class NetworkMonitor extends ConnectivityManager.NetworkCallback
    implements NetworkRegistrar {

  public final MutableLiveData<Boolean> availableLiveData;
  public final MutableLiveData<Network> networkLiveData;
  /**
   * LinkedHashSet keeps callback order, which decides which network wins in selectNetwork when
   * several qualify.
   */
  public Set<Network> networks;

  public NetworkMonitor(@NonNull final MutableLiveData<Boolean> liveData,
      @NonNull final MutableLiveData<Network> network) {
    availableLiveData = liveData;
    networkLiveData = network;
    networks = new LinkedHashSet<>();
  }

  @Override public void onAvailable(@NonNull Network network) {
    super.onAvailable(network);
    NoLog.e("NetworkRepository", () -> "new available network=" + network);
    // The set is updated before selectNetwork runs so the new network is one of the candidates.
    networks.add(network);
    notifyAvailable();
    Network selected = selectNetwork();
    // When no tracked network qualifies, the new network itself is posted.
    postNetwork(selected == null ? network : selected);
  }

  @Override public void onCapabilitiesChanged(@NonNull Network network,
      @NonNull NetworkCapabilities networkCapabilities) {
    super.onCapabilitiesChanged(network, networkCapabilities);
  }

  @Override public void onLinkPropertiesChanged(@NonNull Network network,
      @NonNull LinkProperties linkProperties) {
    super.onLinkPropertiesChanged(network, linkProperties);
  }

  @Override public void onLosing(@NonNull Network network, int maxMsToLive) {
    super.onLosing(network, maxMsToLive);
  }

  @Override public void onLost(@NonNull Network network) {
    super.onLost(network);
    CollectionsKt.removeAll(networks, it -> it.equals(network));
    // The second pass removes any survivor whose capabilities no longer show a usable transport or
    // are now null.
    CollectionsKt.removeAll(networks, it -> !hasAnyUsableTransport(it));
    // Example: with set {A, B}, if A is lost while B still has Wi-Fi, B stays and nothing is
    // posted. If B had also lost its transports, the set empties and false is posted.
    if (networks.size() == 0) {
      notifyUnavailable();
    }
  }

  public void notifyUnavailable() {
    availableLiveData.postValue(false);
  }

  public void notifyAvailable() {
    availableLiveData.postValue(true);
  }

  public final void postNetwork(Network network) {
    networkLiveData.postValue(network);
  }

  public final boolean hasTransport(final Network network, final int transport) {
    ConnectivityManager manager = AppEnvironment.get().getConnectivityManager();
    NetworkCapabilities capabilities = manager == null ? null : manager.getNetworkCapabilities(network);
    // Null capabilities mean there is no manager or the system no longer knows the network, which
    // counts as lacking the transport.
    if (capabilities == null) {
      return false;
    }
    return capabilities.hasTransport(transport);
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
    // Unlike the first loop, this one checks all tracked networks, usable or not.
    for (Network net : networks) {
      if (hasTransport(net, NetworkCapabilities.TRANSPORT_VPN)) {
        return net;
      }
    }
    return null;
  }

  public final boolean hasAnyUsableTransport(final Network network) {
    ConnectivityManager manager = AppEnvironment.get().getConnectivityManager();
    NetworkCapabilities capabilities = manager ==null?null:manager.getNetworkCapabilities(network);
    boolean cel =
        capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    boolean wifi =
        capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    boolean ethernet =
        capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    boolean wifiAware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE);
    boolean bluetooth = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
    boolean lowPan = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
        && capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN);
    return cel || wifi || ethernet || wifiAware || bluetooth || lowPan;
  }

  @Override
  public void register(final Context context) {
    ConnectivityManager manager = AppEnvironment.get().getConnectivityManager();

    if (manager != null) {
      // A freshly built request adds no filters of its own; the callback is registered only when
      // the manager is available.
      manager.registerNetworkCallback(new NetworkRequest.Builder().build(), this);
    }
  }
}
