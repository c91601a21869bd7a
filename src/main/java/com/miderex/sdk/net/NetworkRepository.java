/*
 * Keeps app-wide network state in a lazily created singleton. Platform monitors write connectivity
 * and the current network into two plain live data sources, and three mediators derive a connected
 * flag, a transport code and a forwarded network from them. The constructor queues the source
 * binding on the main dispatcher, queues an initial connectivity snapshot, then registers a
 * monitor chosen by API level with the application context. Transport codes come from
 * resolveTransport, which reads network capabilities or the older network info and returns 0
 * whenever the last connectivity value is not true.
 */
package com.miderex.sdk.net;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import app.config.AppEnvironment;
import app.network.DefaultNetworkMonitor;
import app.network.NetworkMonitor;

import com.miderex.core.util.NoLog;
import com.miderex.sdk.net.receiver.NetworkStateReceiver;

import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.Job;

public final class NetworkRepository {
  public static final Companion Companion = new Companion();
  /**
   * Set once under the class lock by Companion.getInstance and read without the lock on the fast
   * path.
   */
  public static NetworkRepository instance;
  public static String TAG;
  /**
   * Derived from connectivityState through ConnectivityObserver, which also writes the connected
   * and connectedJob fields below.
   */
  public final MediatorLiveData<Boolean> connectedLiveData;
  public Job connectedJob;
  public Boolean connected;
  /**
   * Written by TransportObserver, which cancels the previous job before storing a new one;
   * transportType holds the last non-zero code.
   */
  public Job transportJob;
  public Integer transportType;
  public final MediatorLiveData<Integer> transportLiveData;
  public final MediatorLiveData<Network> networkLiveData;
  /**
   * Raw sources written by the platform monitor and by loadInitialState; the mediators are only
   * tied to them once SourceBinder has run.
   */
  public final MutableLiveData<Boolean> connectivityState;
  public final MutableLiveData<Network> networkState;

  static {
    TAG = NetworkRepository.class.getSimpleName();
  }

  public NetworkRepository() {
    this.connectedLiveData = new MediatorLiveData<Boolean>();
    this.transportLiveData = new MediatorLiveData<Integer>();
    this.networkLiveData = new MediatorLiveData<Network>();
    this.connectivityState = new MutableLiveData<Boolean>();
    this.networkState = new MutableLiveData<Network>();
    // Launched on the main dispatcher rather than run inline, so the binding is queued ahead of
    // the initial snapshot from loadInitialState.
    BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getMain(), CoroutineStart.DEFAULT, (Function2)new SourceBinder(this, null));
    // The monitor registered next is picked by API level: 24 and up get DefaultNetworkMonitor, 21
    // to 23 get NetworkMonitor, and older devices get a NetworkStateReceiver that receives only
    // the connectivity source and no network source.
    this.loadInitialState();
    ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? new DefaultNetworkMonitor(this.connectivityState, this.networkState) : ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? new NetworkMonitor(this.connectivityState, this.networkState) : new NetworkStateReceiver(this.connectivityState))).register(AppEnvironment.holder.getInstance().getContext());
  }

  public final MutableLiveData<Boolean> getConnectivityState() {
    return this.connectivityState;
  }

  public final MutableLiveData<Network> getNetworkState() {
    return this.networkState;
  }

  public final MediatorLiveData<Boolean> getConnectedLiveData() {
    return this.connectedLiveData;
  }

  public final MediatorLiveData<Integer> getTransportLiveData() {
    return this.transportLiveData;
  }

  public final MediatorLiveData<Network> getNetworkLiveData() {
    return this.networkLiveData;
  }

  public final void loadInitialState() {
    // Publishes the current connectivity once and clears the network value.
    @DebugMetadata(c = "com.miderex.sdk.net.NetworkRepository$initial$1", f = "NetworkRepository.kt", l = {}, m = "invokeSuspend")
    final class InitialStateLoader extends SuspendLambda implements Function2<Object, Object, Object> {
      InitialStateLoader(final Continuation<?> completion) {
        super(2, (Continuation)completion);
      }

      @Override
      public final Object invokeSuspend(final Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(result);
        // Reads the active network info directly, so the first value does not wait for a monitor
        // callback; setValue is allowed because this coroutine runs on the main dispatcher.
        final boolean connected = NetworkRepository.this.isNetworkConnected();
        NoLog.e(NetworkRepository.Companion.getTag(), new NetworkStateLog(connected));
        NetworkRepository.this.connectivityState.setValue(Boxing.boxBoolean(connected));
        // A null network makes resolveTransport fall back to the active network when the value
        // reaches TransportObserver.
        NetworkRepository.this.networkState.setValue(null);
        return Unit.INSTANCE;
      }

      @Override
      public final Continuation<Unit> create(final Object value, final Continuation<?> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        // Each start gets a new instance carrying the real continuation; the instance handed to
        // launch was built with null.
        return (Continuation<Unit>)(Continuation)new InitialStateLoader(completion);
      }

      @Override
      public final Object invoke(final Object coroutineScope, final Object continuation) {
        return ((InitialStateLoader)(Object)this.create(coroutineScope, (Continuation)continuation)).invokeSuspend(Unit.INSTANCE);
      }
    }
    BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getMain(), CoroutineStart.DEFAULT, (Function2)new InitialStateLoader(null));
  }

  /**
   * A null value, before any snapshot or monitor update, counts as not connected.
   */
  public final boolean isConnectedNow() {
    final Boolean value = this.connectivityState.getValue();
    return Intrinsics.areEqual(value, true);
  }

  // 0 offline, 1 Wi-Fi, 2 to 5 for 2G to 5G cellular, 6 other cellular, 10 ethernet, 100 anything else.
  public final int resolveTransport(Network network) {
    final AppEnvironment.EnvironmentHolder holder = AppEnvironment.holder;
    final ConnectivityManager connectivityManager = holder.getInstance().getConnectivityManager();
    NetworkInfo activeNetworkInfo = null;
    // With no network given, API 23 and up ask for the active network; older versions go straight
    // to the network info path below.
    if (network == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      network = (connectivityManager != null) ? connectivityManager.getActiveNetwork() : null;
    }
    boolean cellular;
    boolean wifi;
    boolean ethernet;
    // A network object, whether passed in or found, is classified by its capabilities.
    if (network != null) {
      final ConnectivityManager connectivityManager2 = holder.getInstance().getConnectivityManager();
      NetworkCapabilities networkCapabilities = null;
      if (connectivityManager2 != null) {
        networkCapabilities = connectivityManager2.getNetworkCapabilities(network);
      }
      // A null capability object leaves all three false.
      cellular = networkCapabilities != null ? networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) : false;
      wifi = networkCapabilities != null ? networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) : false;
      ethernet = networkCapabilities != null ? networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) : false;
    }
    else {
      // Without a network object, the legacy type of the active network info sets at most one
      // flag; a missing info or any other type leaves all three false.
      if (connectivityManager != null) {
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
      }
      Integer type;
      if (activeNetworkInfo != null) {
        type = activeNetworkInfo.getType();
      }
      else {
        type = null;
      }
      if (type == null || type != ConnectivityManager.TYPE_WIFI) {
        if (type == null || type != ConnectivityManager.TYPE_MOBILE) {
          ethernet = (type != null && type == ConnectivityManager.TYPE_ETHERNET);
          cellular = false;
        }
        else {
          ethernet = false;
          cellular = true;
        }
        wifi = false;
      }
      else {
        ethernet = false;
        cellular = false;
        wifi = true;
      }
    }
    // This check runs after the flags are computed but overrides them: while connectivityState is
    // not true the result is 0, even for a Wi-Fi network, and TransportObserver treats 0 as no
    // update.
    if (!this.isConnectedNow()) {
      return 0;
    }
    if (wifi) {
      return 1;
    }
    if (cellular) {
      // The cellular tier comes from the active network info's subtype, not from the network
      // passed in, so it describes the active network even when another network was given.
      Integer subtype = null;
      if (connectivityManager != null) {
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
          subtype = activeNetworkInfo.getSubtype();
        }
      }
      // Subtypes are sorted into tiers by exact value: subtype 13 fails the first two checks and
      // returns 4, subtype 20 returns 5, and a missing or unlisted subtype falls through to 6.
      if ((subtype != null && subtype == 1) || (subtype != null && subtype == 2) || (subtype != null && subtype == 4) || (subtype != null && subtype == 7) || (subtype != null && subtype == 11) || (subtype != null && subtype == 16)) {
        return 2;
      }
      if ((subtype != null && subtype == 3) || (subtype != null && subtype == 5) || (subtype != null && subtype == 6) || (subtype != null && subtype == 8) || (subtype != null && subtype == 9) || (subtype != null && subtype == 10) || (subtype != null && subtype == 12) || (subtype != null && subtype == 14) || (subtype != null && subtype == 15) || (subtype != null && subtype == 17)) {
        return 3;
      }
      if ((subtype != null && subtype == 13) || (subtype != null && subtype == 18) || (subtype != null && subtype == 19)) {
        return 4;
      }
      if (subtype != null && subtype == 20) {
        return 5;
      }
      return 6;
    }
    else {
      // For a network that is neither cellular nor Wi-Fi, ethernet gives 10; anything else,
      // including a network with no known capability, gives 100 while connected.
      if (ethernet) {
        return 10;
      }
      return 100;
    }
  }

  /**
   * Counts a connecting network as connected; a missing manager or no active network info gives
   * false.
   */
  public final boolean isNetworkConnected() {
    NetworkInfo activeNetworkInfo = null;
    final ConnectivityManager connectivityManager = AppEnvironment.holder.getInstance().getConnectivityManager();
    if (connectivityManager != null) {
      activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    }
    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
  }

  // Kotlin callers reach the instance through the class.
  public static NetworkRepository getInstance() {
    return Companion.getInstance();
  }

  public static final class Companion {
    public Companion() {
    }

    /**
     * The unlocked check skips the lock once an instance exists. The recheck under the lock keeps
     * a thread that waited from building a second repository, which would queue a second binding
     * and register a second monitor.
     */
    public final NetworkRepository getInstance() {
      if (NetworkRepository.instance == null) {
        synchronized (NetworkRepository.class) {
          if (NetworkRepository.instance == null) {
            NetworkRepository.instance = new NetworkRepository();
          }
        }
      }
      final NetworkRepository repository = NetworkRepository.instance;
      Intrinsics.checkNotNull(repository);
      return repository;
    }

    public final String getTag() {
      return NetworkRepository.TAG;
    }

    /**
     * True when the network's capabilities list any of six transports; Wi-Fi Aware is only checked
     * on API 26 and up and LoWPAN on API 27 and up, and a missing manager or null capabilities
     * give false.
     */
    public final boolean hasTransport(final Network network) {
      final ConnectivityManager connectivityManager = AppEnvironment.holder.getInstance().getConnectivityManager();
      NetworkCapabilities networkCapabilities = null;
      if (connectivityManager != null) {
        networkCapabilities = connectivityManager.getNetworkCapabilities(network);
      }
      final boolean cellular = networkCapabilities != null ? networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) : false;
      final boolean wifi = networkCapabilities != null ? networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) : false;
      final boolean ethernet = networkCapabilities != null ? networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) : false;
      final boolean wifiAware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && networkCapabilities != null ? networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) : false;
      final boolean bluetooth = networkCapabilities != null ? networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) : false;
      final boolean lowpan = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && networkCapabilities != null ? networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) : false;
      return cellular || wifi || ethernet || wifiAware || bluetooth || lowpan;
    }

    /**
     * Scans every network the manager knows and stops at the first one with a listed transport; no
     * manager or an empty list gives false.
     */
    public final boolean hasAnyNetwork() {
      final ConnectivityManager connectivityManager = AppEnvironment.holder.getInstance().getConnectivityManager();
      if (connectivityManager != null) {
        final Network[] allNetworks = connectivityManager.getAllNetworks();
        Intrinsics.checkNotNullExpressionValue(allNetworks, "allNetworks");
        final int length = allNetworks.length;
        int i = 0;
        while (i < length) {
          final Network network = allNetworks[i];
          Intrinsics.checkNotNullExpressionValue(network, "it");
          if (hasTransport(network)) {
            return true;
          }
          ++i;
        }
      }
      return false;
    }
  }
}
