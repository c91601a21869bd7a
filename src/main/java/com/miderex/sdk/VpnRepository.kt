/*
 * Coordinates the app's side of a VPN service. A single shared instance binds to the service class
 * set with setVpnServiceClassFromClass and keeps one binder per bound Context. It sends start,
 * stop, disconnect and settings commands as foreground-service intents. Binding goes through
 * getRunningStateAsync on a private single-thread dispatcher, and most public calls await it
 * before reading the remote running state. State is shared through atomic flags, several
 * replay-one shared flows whose cache is cleared on every read, and a list of status listeners
 * that broadcastListener notifies on the main thread.
 */
package com.miderex.sdk

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.IBinder
import android.os.RemoteException
import androidx.core.content.ContextCompat
import app.connection.AppConfigStore
import app.connection.AppPrefs
import app.connection.ConnectionRepository
import app.config.AppEnvironment
import app.config.ConfigDefaults
import app.log2.VpnConnector
import app.log2.VpnEventListener
import app.net.DeviceInfo
import com.miderex.core.IVpnServiceInterface
import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyQos
import com.miderex.core.util.NoLog
import com.miderex.core.util.Utils
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("unused")
class VpnRepository private constructor() {
    companion object {
        private var instance: VpnRepository? = null
        var TAG = VpnRepository::class.java.simpleName

        /**
         * Creates the instance lazily; the second null check inside the lock stops two threads
         * that both saw null from each creating an instance.
         */
        fun getInstance(): VpnRepository {
            if (instance == null) {
                synchronized(VpnRepository::class.java) {
                    if (instance == null) {
                        instance = VpnRepository()
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * Looked up on every access rather than held in a field.
     */
    internal val connectionRepository: ConnectionRepository
        get() = ConnectionRepository.getInstance()

    /**
     * Must be set through setVpnServiceClassFromClass before any method here builds an intent, or
     * reading it throws.
     */
    internal lateinit var vpnServiceClazz: Class<out AppVpnService>

    /**
     * Every read through this getter clears the replay cache, so a collector that subscribes after
     * reading it gets no earlier value. An emit made through the getter stays cached only until
     * the next read.
     */
    val connectedFlow: MutableSharedFlow<Boolean> = MutableSharedFlow(1)
        get() {
            field.resetReplayCache()
            return field
        }

    val disconnectedFlow: MutableSharedFlow<Boolean> = MutableSharedFlow(1)
        get() {
            field.resetReplayCache()
            return field
        }

    /** The VPN permission answer, which the connector offers from the UI. */
    val permissionResult = Channel<Boolean>(Channel.CONFLATED)

    val changingFlow: MutableSharedFlow<Boolean> = MutableSharedFlow(1)
        get() {
            field.resetReplayCache()
            return field
        }

    /**
     * Same clear-on-read getter as connectedFlow, visible only inside this module.
     */
    internal val bindFlow: MutableSharedFlow<Boolean> = MutableSharedFlow(1)
        get() {
            field.resetReplayCache()
            return field
        }
    /**
     * One thread runs every getRunningStateAsync body and its nested bind, so their non-suspending
     * steps never run in parallel.
     */
    internal val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Each entry pairs a request ID made in getUdpQos with the flow its results go to. The
     * copy-on-write list can be iterated while another thread adds to it.
     */
    internal val qosRequests = CopyOnWriteArrayList<Pair<String, MutableSharedFlow<List<ProxyQos>>>>()

    internal val atLeastOneRunningStateListener = AtLeastOneRunningStateListener(this)
    internal var statusListeners: MutableList<VpnEventListener> = ArrayList()
    /**
     * Maps each Context that called bindVpnService to its binder (null until onServiceConnected)
     * and its ServiceConnection. There is one entry per Context, so binding again from the same
     * Context replaces the earlier entry.
     */
    internal var clients = ConcurrentHashMap<Context, Pair<IVpnServiceInterface?, ServiceConnection?>>(3)

    private val firstRunFlag = AtomicBoolean(true)
    /**
     * Cleared by binderDied and onServiceDisconnected, which makes the next getRunningStateAsync
     * bind again.
     */
    internal val serviceBoundFlag = AtomicBoolean(false)
    private val pendingToStop = AtomicBoolean(false)
    /**
     * Held by toggleVpn for its whole run, so a second call during that time is dropped rather
     * than queued.
     */
    private val toggling = AtomicBoolean(false)
    internal var connected = AtomicBoolean(false)
    internal var connecting = AtomicBoolean(false)
    internal var disconnecting = AtomicBoolean(false)

    internal var connectionListener: VpnConnector? = null
    internal var startJob: Job? = null
    internal var stopJob: Job? = null
    private var changeServerJob: Job? = null
    internal var lastStateTime = 0L

    /**
     * Asks the first available binder for its state and retries once after an exception. Null
     * means there is no binder or both calls failed; toggleVpn then stops the VPN, while
     * refreshVpnState does nothing.
     */
    val runningState: Int?
        get() {
            return try {
                activeService?.runningState
            } catch (e: Exception) {
                // The remote server has probably died, so the state is read once more
                NoLog.e(TAG, e)
                try {
                    activeService?.runningState
                } catch (e: Exception) {
                    NoLog.e(TAG, e)
                    null
                }
            }
        }

    /**
     * Collects the non-null binders from clients and returns the first. Which one comes first
     * follows the map's iteration order, and contexts whose bind has not completed yet are
     * skipped.
     */
    private val activeService: IVpnServiceInterface?
        get() {
            val servicesList = arrayListOf<IVpnServiceInterface>()
            clients.keys.forEach { context ->
                clients[context]?.first?.let {
                    servicesList.add(it)
                }
            }
            return servicesList.firstOrNull()
        }

    fun hasConnectionListener(): Boolean {
        NoLog.e(TAG) { "hasConnectionListener=${connectionListener}" }
        return connectionListener != null
    }

    /**
     * True when the SIM's operator code starts with a listed MCC or the locale names a listed
     * country.
     */
    fun isInRestrictedRegion(): Boolean {
        val simCountryCode = DeviceInfo.operatorCode
        val userCountryCode = DeviceInfo.localeTag

        NoLog.e(TAG) { "simCountryCode=$simCountryCode userCountryCode=$userCountryCode" }

        // Either match alone is enough. Example: with an mcc entry 123 and operatorCode "12345",
        // startsWith matches. With a country entry "XY" and localeTag "en-xy", the lowercased
        // contains matches.
        return ConfigDefaults.instance.mccCodes.any { mcc ->
            simCountryCode.startsWith(mcc.toString())
        } || ConfigDefaults.instance.countryCodes.any { country ->
            userCountryCode.lowercase(Locale.ENGLISH).contains(country.lowercase(Locale.ENGLISH))
        }
    }

    fun isConnected(): Boolean {
        return connected.get()
    }

    fun isConnecting(): Boolean {
        return connecting.get()
    }

    /**
     * The context is not used; the answer depends only on isInRestrictedRegion.
     */
    fun canStartVpn(context: Context): Boolean {
        return isInRestrictedRegion().not()
    }

    /**
     * Sends the replace action to the configured service class as a foreground-service start.
     */
    internal fun replaceOtherVpn(context: Context) {
        val intent = Intent(context, vpnServiceClazz).apply {
            action = "com.miderex.core.VPN_SERVICE_ACTION_REPLACE_OTHER_VPN"
        }
        ContextCompat.startForegroundService(context, intent)
    }

    //Add Function to check VPN Permission
    internal fun isVpnPermissionGranted(context: Context) = try {
        // prepare returns null once the user has granted VPN consent to this app, and an Intent
        // otherwise. Any exception is reported as not granted.
        VpnService.prepare(context.applicationContext) == null
    } catch (e: Exception) {
        NoLog.e(TAG) { "VpnService.prepare failed" }
        false
    }

    //Add Function to check VPN running state
    suspend fun getRunningStateAsync() = GlobalScope.async(dispatcher) {
            // BindServiceContinuation holds the bound flag while it binds (and returns at once
            // when a binder is there); a call meanwhile only reads the state. On the very first
            // call, firstRunFlag forces a bind even if the flag was already true.
            if (!serviceBoundFlag.get() || firstRunFlag.getAndSet(false)) {
                NoLog.e(TAG) { "binding VPN service" }
                // Binds and registers the state listener; the first callback's answer counts.
                val bindDeferred = GlobalScope.async(dispatcher) { BindServiceContinuation(this@VpnRepository)(this) }
                // True only when the bind reported success and the running state could then be
                // read.
                if (bindDeferred.await()) runningState != null else
                    false
            } else {
                NoLog.e(TAG) { "VPN service already bound" }
                runningState != null
            }
        }

    //Add Function to remove all bypass hosts
    suspend fun removeAllBypassHost() = getRunningStateAsync().await().let { r ->
        try {
            // The bind is awaited first; with no binder or a remote failure the answer is false.
            activeService?.removeAllBypassHosts() ?: false
        }
        catch (e: Exception) {
            NoLog.e(TAG, { "removeAllBypassHosts failed" }, e)
            false
        }
    }

    //Add Function to set configurations (like setting the VPN Service Class)
    fun setVpnServiceClassFromClass(vpnServiceClazz: Class<out AppVpnService>) {
        this.vpnServiceClazz = vpnServiceClazz
    }

    //Add Function to bindService for establishing an interface between VPN service and UI
    fun bindVpnService(
        context: Context,
        onServiceConnected: (IVpnServiceInterface) -> Unit,
        onServiceDisconnected: () -> Unit,
        onBinderDied: () -> Unit
    ) {
        NoLog.e(TAG) { "bindVpnService context=$context" }
        // Shared by the callbacks below so binderDied can drop the reference.
        var binder : IVpnServiceInterface? = null
        val connection = object : ServiceConnection, IBinder.DeathRecipient {

            // Clears this context's entry and the bound flag so the next getRunningStateAsync
            // rebinds. disconnectedFlow is emitted before the caller's callback runs.
            override fun binderDied() {
                NoLog.e(TAG) { "binderDied" }
                binder = null
                //Let Service subscribers know that service has been disconnected
                disconnectedFlow.tryEmit(true)
                onBinderDied.invoke()
                clients.remove(context)
                serviceBoundFlag.set(false)
            }

            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                NoLog.e(TAG) { "onServiceConnected" }
                try {
                    binder = IVpnServiceInterface.Stub.asInterface(service)
                    val connectedBinder = binder
                    if (connectedBinder != null) {
                        // Keeps the ServiceConnection stored at bind time and fills in the binder,
                        // which is what makes this context visible to activeService.
                        clients[context] = Pair(connectedBinder, clients[context]?.second)
                        onServiceConnected.invoke(connectedBinder)
                    }
                } catch (e: RemoteException) {
                    NoLog.printStackTrace(TAG, e)
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                NoLog.toast(context) { "onServiceDisconnected" }
                NoLog.e(TAG) { "onServiceDisconnected" }
                try {
                    //Let Service subscribers know that service has been disconnected
                    disconnectedFlow.tryEmit(true)
                    clients.remove(context)

                    onServiceDisconnected.invoke()
                } catch (e: RemoteException) {
                    NoLog.printStackTrace(TAG, e)
                }
                // Reset after the callback so that the next getRunningStateAsync binds again.
                serviceBoundFlag.set(false)
            }
        }
        val intent = Intent(context, vpnServiceClazz).apply {
            action = "com.miderex.core.VPN_SERVICE_ACTION_BIND"
            putExtra("com.miderex.core.KEY_ENABLE_NOTIFICATION", AppPrefs.isNotificationEnabled())
            // The bypass extra is true only when isPremiumEnabled returns exactly true, so a null
            // result is sent as false. All three extras are read at bind time.
            putExtra("com.miderex.core.KEY_USING_BYPASS", AppConfigStore.isPremiumEnabled() == true)
            putExtra("com.miderex.core.KEY_USING_NEW_ADS_SERVER", AppConfigStore.isEnabled())
        }
        NoLog.e(TAG) { "bindService" }
        // Stores the connection right away with a null binder, so activeService ignores this
        // context until onServiceConnected runs. A refused bind is reported as a lost service.
        clients[context] = Pair(binder, connection)
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            clients.remove(context)
            onServiceDisconnected.invoke()
        }
    }

    //Add Function to toggle state (between connect/disconnect)
    suspend fun toggleVpn(context: Context) {
        // compareAndSet lets only one caller through. Every early return below resets the flag so
        // later calls are not locked out.
        if (toggling.compareAndSet(false, true).not()) {
            NoLog.e(TAG) { "toggleVpn is already running" }
            return
        }
        if (!canStartVpn(context)) {
            NoLog.e(TAG) { "toggleVpn is not allowed" }
            toggling.set(false)
            return
        }
        if (connecting.get()) {
            NoLog.e(TAG) { "toggleVpn ignored while connecting" }
            toggling.set(false)
            return
        }
        if (disconnecting.get()) {
            NoLog.e(TAG) { "toggleVpn ignored while disconnecting" }
            toggling.set(false)
            return
        }
        // Binds if needed; a failed bind ends in a stop with disconnect type 10.
        val bound = getRunningStateAsync().await()
        if (bound.not()) {
            NoLog.e(TAG) { "toggleVpn failed to bind the service" }
            stopVpn(context, 10)
            toggling.set(false)
            return
        }
        val currentState = runningState
        NoLog.e(TAG) { "toggleVpn runningState=$currentState" }
        // Example: state 2 stops the VPN with type 1, state 0 starts it, and null stops it with
        // type 10. Any other value, such as 1, does nothing and only releases the toggle flag.
        when (currentState) {
            2 -> {
                stopVpnServiceFromAnyWhere(context, 1)
            }
            0 -> {
                startVpnServiceFromAnyWhere(context)
            }
            null -> {
                stopVpn(context, 10)
            }
        }
        toggling.set(false)
    }

    //Add Function to set the connection listener
    suspend fun setConnectionListener(listener: VpnConnector) {
        connectionListener = listener
    }

    //Add Function to start VPN service from any part of the app
    suspend fun startVpnServiceFromAnyWhere(context: Context) {
        // Tells the connection listener to disconnect, then cancels and waits for any earlier
        // start job so only one start runs at a time.
        notifyConnectionListener()
        startJob?.cancelAndJoin()
        //Start VPN
        startJob = GlobalScope.launch(Dispatchers.Main.immediate) {
            NoLog.e(TAG) { "startVpnService" }
            startVpnCoroutine(context)
        }
    }

    //Add Function to stop VPN and dispatch the vpn service stop action
    internal fun stopVpn(context: Context, disconnectType: Int) {
        // Clears connecting before sending the disconnect intent, then reports ACTION_VPN_STOP to
        // listeners without waiting for the service to stop.
        connecting.set(false)
        disconnectVpnService(context, disconnectType)
        broadcastListener(context, "com.miderex.vpnsdk.ACTION_VPN_STOP")
    }

    //Add Function to notify the connection listener
    internal fun notifyConnectionListener() {
        connectionListener?.disconnect()
    }


    //Add Function to change server from anywhere
    suspend fun changePhysicsVpnServerFromAnyWhere(context: Context) {
        // Waits for the previous server change to finish cancelling before launching a new one, so
        // two changes never run together.
        changeServerJob?.cancelAndJoin()
        changeServerJob = GlobalScope.launch(Dispatchers.Main.immediate) {
            ChangeServerContinuation(this@VpnRepository, context)(this)
        }
    }

    //Add Function to update notification settings
    fun updateNotificationSettings(applicationContext: Context) {
        val intent = Intent(applicationContext, vpnServiceClazz).apply {
            action = "com.miderex.core.VPN_SERVICE_ACTION_CHANGE_VPN_NOTIFICATION_SETTINGS"
            putExtra("com.miderex.core.KEY_ENABLE_NOTIFICATION", AppPrefs.isNotificationEnabled())
        }
        ContextCompat.startForegroundService(applicationContext, intent)
    }

    fun updateProxyAppList(applicationContext: Context, packageNames: ArrayList<String>, onlyProxy: Boolean) {
        val intent = Intent(applicationContext, vpnServiceClazz).apply {
            action = "com.miderex.core.VPN_SERVICE_ACTION_CHANGE_VPN_SETTINGS"
            // The extra key depends on onlyProxy, so the service reads the same package list as a list
            // of apps to route through the proxy when onlyProxy is true, or as apps to keep off it
            // when onlyProxy is false.
            putStringArrayListExtra(
                if (onlyProxy.not()) "com.miderex.core.KEY_BUNDLE_VPN_NOT_USING_PROXY_APPS" else "com.miderex.core.KEY_BUNDLE_VPN_USING_PROXY_APPS",
                packageNames
            )
        }
        ContextCompat.startForegroundService(applicationContext, intent)
    }

    //Add Function to get UDP-Quality-of-Service (QOS) for the given proxies
    suspend fun getUdpQos(proxies: List<Proxy>): MutableSharedFlow<List<ProxyQos>> {
        getRunningStateAsync().await()
        // With no replay and one extra buffer slot, a collector sees only results emitted after it
        // starts collecting, and one list can be buffered while a collector is slow.
        val results = MutableSharedFlow<List<ProxyQos>>(0, 1)
        val clientId = UUID.randomUUID().toString()
        // The ID is the first 16 characters of Utils.md5 applied to a fresh random UUID string, so
        // each call gets its own.
        val requestId = Utils.md5(clientId).take(16)
        try {
            // A remote failure is only logged; the flow is still registered and returned.
            activeService?.getQos(requestId, proxies)
        } catch (e: Exception) {
            NoLog.e(TAG, { "getQos failed" }, e)
        }
        qosRequests.add(Pair(requestId, results))
        return results
    }

    //Add Function to register status listeners which shall receive VPN events
    suspend fun registerStatusListener(statusListener: VpnEventListener) {
        // The list is changed on the main thread, the same thread broadcastListener iterates it
        // on, and only then is the bind awaited.
        withContext(Dispatchers.Main.immediate) { statusListeners.add(statusListener) }
        getRunningStateAsync().await()
    }

    //function for disconnecting VPNService
    fun disconnectVpnService(context: Context, disconnectType: Int) {
        // disconnectType travels as an extra. Callers in this class pass 1 from toggleVpn, and 10
        // when the bind fails or the state reads null.
        val intent = Intent(context, vpnServiceClazz).apply {
            action = "com.miderex.core.VPN_SERVICE_ACTION_DISCONNECT"
            putExtra("com.miderex.core.KEY_BUNDLE_VPN_DISCONNECT_TYPE", disconnectType)
        }
        ContextCompat.startForegroundService(context, intent)
    }


    suspend fun stopVpnServiceFromAnyWhere(context: Context, disconnectType: Int) {
        // Cancels and waits for any earlier stop job before launching the new one, so stops never
        // overlap.
        stopJob?.cancelAndJoin()
        stopJob = GlobalScope.launch(Dispatchers.Main.immediate) {
            NoLog.e(TAG) { "stopVpnService disconnectType=$disconnectType" }
            StopServiceContinuation(this@VpnRepository, context, disconnectType).run(this)
        }
    }

    //This API helps refreshing VPN state, while listeners must be set in order to recieve the state
    fun refreshVpnState(dispatch: Boolean = true) {
        // Takes its context from the app environment holder, so no argument is needed. A null
        // running state leaves every flag untouched and broadcasts nothing.
        val context = AppEnvironment.holder.get().context
        runningState?.let {
            NoLog.e(TAG) { "refreshVpnState runningState=$it" }
            when (it) {
                2 -> {
                    connected.set(true)
                    connecting.set(false)
                    if (dispatch) broadcastListener(
                        context,
                        "com.miderex.vpnsdk.ACTION_VPN_SUCCESS"
                    )
                }
                // Sets connecting but leaves connected as it was.
                1 -> {
                    connecting.set(true)
                    if (dispatch) broadcastListener(
                        context,
                        "com.miderex.vpnsdk.ACTION_VPN_CONNECTING"
                    )
                }
                // Both 0 and 4 clear connected and connecting. Any value not listed changes
                // nothing and broadcasts nothing.
                0, 4 -> {
                    connected.set(false)
                    connecting.set(false)
                    if (dispatch) broadcastListener(context, "com.miderex.vpnsdk.ACTION_VPN_STOP")
                }
            }
        }
    }

    /**
     * A fail action makes the connection listener reconnect on the calling thread before any
     * status listener hears about it. Listeners are then told in a coroutine posted to the main
     * thread, in registration order.
     */
    internal fun broadcastListener(context: Context, action: String) {
        NoLog.e(TAG) { "broadcastListener action=${action.substringAfterLast(".")} to listeners->${statusListeners?.iterator()?.asSequence()?.joinToString(" ") { it.javaClass.simpleName }}" }
        when (action) {
            "com.miderex.vpnsdk.ACTION_VPN_FAIL" -> {
                connectionListener?.reconnect()
            }
        }
        GlobalScope.launch(Dispatchers.Main) {
            statusListeners.forEach {
                it.onActionChanged(
                    action
                )
            }
        }
    }
}
