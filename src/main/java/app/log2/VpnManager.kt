package app.log2

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.text.TextUtils
import android.util.Log
import analysis.BuryingPoint
import app.config.AndroidResourceRepository
import app.config.AppEnvironment
import app.connection.AppConfigStore.AesHelper
import app.connection.AppConfigStore
import app.connection.AppPrefs
import app.connection.ConnectionRepository
import app.connection.InstallReferrerRepository
import app.connection.LocationRepository
import app.connection.ProxyTester
import com.miderex.core.model.Proxy
import com.miderex.core.util.NoLog
import com.miderex.sdk.AppVpnService
import com.miderex.sdk.VpnRepository
import com.miderex.sdk.connection.ConnectionConfig
import com.miderex.sdk.exposed.model.Server
import com.miderex.sdk.exposed.model.ServersList
import com.miderex.sdk.exposed.model.toServersList
import com.miderex.sdk.net.NetworkRepository
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * VPN SDK manager
 */
object VpnManager {

    private val installed = AtomicBoolean(false)

    // Single-thread dispatcher for VPN operations
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()


    private fun ensureInstalled() {
        // Every public action except initialize, setConfig and the read-only queries must follow
        // install; legacy devices return before this check.
        if (!installed.get()) throw IllegalStateException("can't perform this action before VpnManage.install()")
    }

    private fun ensureListenerRegistered() {
        if (!VpnRepository.getInstance().hasConnectionListener()) {
            throw IllegalStateException("Please register a VpnManager.registerConnectingListener() before connect")
        }
    }

    /**
     * Initialize the SDK
     * @param applicationContext Application context
     */
    fun initialize(applicationContext: Context) {
        if (isLegacyDevice()) return
        AesHelper.verifySignature(
            applicationContext,
            applicationContext.resources.assets,
            getProcessName(),
            getSignatureHashes(applicationContext)
        )
    }

    /**
     * change to the selected server/strategy
     * @param context Application context
     * @param connectionConfig connect config
     */
    fun changeServer(context: Context, connectionConfig: ConnectionConfig) {
        if (isLegacyDevice()) return
        ensureInstalled()
        ensureListenerRegistered()

        GlobalScope.launch(dispatcher) {
            VpnRepository.getInstance()
                .changePhysicsVpnServerFromAnyWhere(context)
            // Burying point
            BuryingPoint.connectApi(1)
            BuryingPoint.connectStrategy(
                when (connectionConfig.connectStrategy) {
                    1 -> 0
                    3 -> 2
                    else -> 1
                }
            )
        }
    }

    /**
     * connect with selected server/strategy
     * @param context Application context
     * @param connectionConfig connect config
     */
    fun connect(context: Context, connectionConfig: ConnectionConfig) {
        if (isLegacyDevice()) return
        ensureInstalled()

        // The listener check runs inside the coroutine, so a missing listener throws on the
        // dispatcher thread rather than to the caller, unlike changeServer which checks before
        // launching.
        GlobalScope.launch(dispatcher) {
            ensureListenerRegistered()

            val vpnRepository = VpnRepository.getInstance()
            // Calling connect while already connected or connecting is a no-op, so repeated taps
            // do not toggle the VPN off.
            if (vpnRepository.isConnected() || vpnRepository.isConnecting())  return@launch

            vpnRepository.toggleVpn(context)

            // Burying point
            BuryingPoint.connectApi(0)
            BuryingPoint.connectStrategy(
                when (connectionConfig.connectStrategy) {
                    1 -> 0
                    3 -> 2
                    else -> 1
                }
            )
        }
    }

    /**
     * disconnect vpn connection
     * @param context Application context
     */
    fun disconnect(context: Context) {
        if (isLegacyDevice()) return
        ensureInstalled()

        GlobalScope.launch(dispatcher) {
            BuryingPoint.userStop()
            VpnRepository.getInstance().apply {
                removeAllBypassHost() // clean bypass host list
                // A stop with the user's reason, whatever the current state, so it never starts
                // the VPN.
                stopVpnServiceFromAnyWhere(context, 1)
            }
        }
    }

    /**
     * SDK version code.
     * @return version code
     */
    fun apiGetVersionCode(): Int {
        return 1738
    }

    /**
     * SDK version name.
     * @return version name
     */
    fun apiGetVersionName(): String {
        return "Release 1.0.1738"
    }

    /**
     * 检测是否不能使用该SDK
     * Check if can't use the SDK.
     * @return Boolean
     */
    @SuppressLint("ObsoleteSdkInt")
    fun isLegacyDevice() = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP

    /** register VPN status listener */
    fun registerVpnStatusListener(callback: VpnEventListener) {
        if (isLegacyDevice()) return
        ensureInstalled()

        GlobalScope.launch(dispatcher) {
            VpnRepository.getInstance().registerStatusListener(callback)
        }
    }

    /** Set up split-tunneling app list */
    fun setSplitTunnelApps(apps: ArrayList<String>) {
        if (isLegacyDevice()) return
        ensureInstalled()

        // Only the list for the current mode is stored; the list for the other mode keeps its
        // previous contents.
        if (serverMode == 2) {
            AppEnvironment.getInstance().setAllowedNames(apps)
        } else if (serverMode == 1) {
            AppEnvironment.getInstance().setBlockedNames(apps)
        }

        VpnRepository.getInstance().apply {
            // Update repository mode based on serverMode, using the provided list
            updateProxyAppList(
                applicationContext = AppEnvironment.getInstance().context,
                packageNames = apps,
                onlyProxy = serverMode == 1
            )
        }
    }

    /** Set log enabled */
    fun setLoggingEnabled(enabled: Boolean) {
        if (isLegacyDevice()) return
        ensureInstalled()

        AppPrefs.setNotificationEnabled(enabled)
        VpnRepository.getInstance().updateNotificationSettings(
            applicationContext = AppEnvironment.getInstance().context
        )
    }

    /**
     * Fetch server list
     * @return list of servers
     */

    suspend fun apiGetServers(): ServersList? {
        if (isLegacyDevice()) return null

        // Fall back to the local server list when the first one is missing
        return LocationRepository.getInstance().getAllServers()?.toServersList()
         ?: LocationRepository.getInstance().getLocalAllServers()?.toServersList()
    }

    /**
     * Check if there is no servers
     * @return `true` if there is no servers, `false` otherwise
     */

    fun hasNoServers(): Boolean {
        // Any serverMode other than 2 checks the blocked list, so a null or empty list for the
        // active mode reports true.
        return if (serverMode == 2) {
            (AppEnvironment.getInstance().getAllowedNames().let {
                it == null || it.isEmpty()
            })
        } else {
            (AppEnvironment.getInstance().getBlockedNames().let {
                it == null || it.isEmpty()
            })
        }
    }

    //  check the server ping
    suspend fun checkServerConnection(server: Server): Int {
        if (isLegacyDevice()) return -3
        ensureInstalled()
        ensureListenerRegistered()
        // NonCancellable lets decoding and parsing finish even if the caller is cancelled, but
        // cancellation still takes effect once they return.
        val json = withContext(NonCancellable) {
            AesHelper.decodeAsync(
                AppEnvironment.getInstance().context,
                server.config?.trim(), null
            ).await()
        }

        val proxy = withContext(NonCancellable) {
             // A null or empty json string makes gson return null, so testProxy receives a null
             // proxy.
             AppConfigStore.gson.fromJson<Proxy>(json?.trim(), Proxy::class.java)
        }
        return ProxyTester.getInstance().testProxy(proxy)
    }

    // 1: blocked apps, 2: allowed apps
    var serverMode = 2
        private set

    suspend fun ping(server: Server): Int {
        if (isLegacyDevice()) return -3
        ensureInstalled()
        ensureListenerRegistered()
        val json = withContext(NonCancellable) {
            AesHelper.decodeAsync(
                AppEnvironment.getInstance().context,
                server.config?.trim(), null
            ).await()
        }
        val proxy = withContext(NonCancellable) {
             AppConfigStore.gson.fromJson<Proxy>(json?.trim(), Proxy::class.java)
        }
        // Unlike checkServerConnection, this passes canSpeed = false; both return -3 on legacy
        // devices.
        return ProxyTester.getInstance().testProxy(proxy, canSpeed = false)
    }

    /**
     * Register connection listener
     */
    fun registerConnectingListener(callback: VpnConnector) {
        if (isLegacyDevice()) return
        ensureInstalled()

        GlobalScope.launch(dispatcher) {
            VpnRepository.getInstance().setConnectionListener(callback)
            ConnectionRepository.getInstance().registerConnectionListener(callback)
        }
    }

    /**
     * Pass a config string to the app environment
     */
    fun setConfig(config: String) {
        AppEnvironment.getInstance().deviceKey = config
    }

    fun getSignatureHashes(context: Context): List<Int> {
        val packageInfo = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNATURES
        )
        // Each signature hash is logged at error level on every call; a package read without
        // signatures gives none.
        val signatures = packageInfo.signatures.orEmpty()
        for (signature in signatures) {
            Log.e("app", "Signature hashcode : " + signature.hashCode())
        }
        // Hashes keep the order of packageInfo.signatures; an empty signature array gives an empty
        // list.
        return ArrayList<Int>(signatures.size).apply {
            signatures.forEach {
                add(it.hashCode())
            }
        }
    }

    /**
     * The pid is used only by the /proc fallback; on P and later the current process name is
     * always returned whatever pid is passed.
     */
    fun getProcessName(pid: Int? = Process.myPid()): String? {
        var processName: String? = null
        processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            try {
                val clazz = Class.forName("android.app.ActivityThread")
                // Before JELLY_BEAN_MR2 the package name is read instead, which matches the
                // process name only in the main process.
                val methodName =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) "currentProcessName" else "currentPackageName"
                val method = clazz.getDeclaredMethod(methodName)
                method.invoke(null) as? String
            } catch (e: Exception) {
                NoLog.e("AppApplication", e)
                null
            }
        }
        // The /proc fallback runs only below P, when reflection gave null or an empty string.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && TextUtils.isEmpty(processName)) {
            // Fallback: read the name from /proc/<pid>/cmdline
            var reader: BufferedReader? = null
            try {
                reader = BufferedReader(FileReader("/proc/$pid/cmdline"))
                var line: String? = reader.readLine()
                if (!TextUtils.isEmpty(line)) {
                    // Trim whitespace and control characters
                    line = line!!.trim { it <= ' ' }
                }
                processName = line
            } catch (t: Throwable) {
                // Any failure while reading leaves the name null instead of throwing.
                processName = null
                t.printStackTrace()
            } finally {
                if (reader != null) {
                    try {
                        reader.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        return processName
    }

    fun onInstalled(applicationContext: Context) {
    }


    var connectionState: StatsSink? = null
        private set
    /**
     * 安装SDK
     * @param builder 需要继承 ConfigBuilder 自己实现
     */

    fun install(context: Application, vpnServiceClazz: Class<out AppVpnService>, builder: ConfigBuilder) {
        if (isLegacyDevice()) return
        // compareAndSet makes install run its body at most once, even when called concurrently;
        // later calls return without re-reading the builder or replacing the service class.
        if (installed.compareAndSet(false, true)) {
            AppEnvironment.getInstance().apply {
                attachContext(context)
                initPreferences(context)
            }

            // init: a refused check leaves the SDK uninstalled, so a later install checks again
            runCatching { initialize(context) }.onFailure { installed.set(false); throw it }
            // apply the builder's config
            applyRemoteConfig(builder.build())
            // NetworkRepository
            NetworkRepository.getInstance()
            // Install referrer
            InstallReferrerRepository.getInstance().fetchInstallReferrer(context)

            // Set the VPN service class
            VpnRepository.getInstance().setVpnServiceClassFromClass(vpnServiceClazz)

            // Ensure the instance is created
            AndroidResourceRepository.getInstance()
            LocationRepository.getInstance().restartUpdating()

            onInstalled(context)
            // Burying point
            BuryingPoint.sdkInitCount()
        }
    }


    private fun applyRemoteConfig(c: Config) {
        // 隐私或通知显示
        c.notificationEnabled?.let { AppPrefs.setNotificationEnabled(it)}
        c.daemonNotification?.let { AppPrefs.setDaemonNotification(it)}
        // 错误重连次数
        ConnectionRepository.getInstance().setServerLimit( c.retryCount)
        // 连接超时时间
        ConnectionRepository.getInstance().recordElapsed(c.timeoutMs.toLong())
        // 接口超时时间
        LocationRepository.getInstance().setCacheTimeoutMillis(c.connectTimeoutMs.toLong())
        // Debug
        AppConfigStore.setPremiumEnabled(c.isVerbose)
        AppConfigStore.setEnabled(c.isSecure)
        AppConfigStore.setInitialized(c.isCompressed)
        // serverMode is taken from the config; 1 selects the blocked-app list and 2 the
        // allowed-app list, and any other value leaves both lists untouched in setSplitTunnelApps.
        serverMode = c.serverMode
        Log.i("VpnManager", "vpn version=${apiGetVersionName()}" )
    }

}
