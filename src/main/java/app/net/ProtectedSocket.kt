/*
 * Routes a Socket around a VPN just before it connects. Both connect overloads call bindProtected
 * first. With the whitelist off, it always protects the socket; with it on, it protects only
 * endpoints whose IP appears in HostAddressCache.hostAddresses. Protection first tries the
 * reflective NetworkUtils.protectFromVpn on the socket's file descriptor, then falls back to
 * binding the socket to the first cellular, Wi-Fi or Ethernet network. The reflective methods are
 * looked up once and kept in the companion.
 */
package app.net

import android.annotation.SuppressLint
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import app.config.AppEnvironment
import com.miderex.core.util.NoLog
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.FileDescriptor
import java.io.IOException
import java.lang.reflect.Method
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketException

class ProtectedSocket : Socket {
    /**
     * Starts true; only the Boolean constructor can turn it off.
     */
    private var useWhiteList = true

    constructor() : super()
    constructor(useWhiteList: Boolean) {
        this.useWhiteList = useWhiteList
    }

    constructor(host: String, port: Int) : super(host, port)
    constructor(address: InetAddress, port: Int) : super(address, port)
    constructor(
        address: InetAddress,
        port: Int,
        clientAddress: InetAddress,
        clientPort: Int
    ) : super(address, port, clientAddress, clientPort)

    constructor(
        host: String, port: Int,
        clientAddress: InetAddress, clientPort: Int
    ) : super(host, port, clientAddress, clientPort)

    @Throws(IOException::class)
    override fun connect(endpoint: SocketAddress?) {
        // bindProtected must run before super.connect, because it returns an already connected
        // socket untouched.
        bindProtected(this, endpoint)
        super.connect(endpoint)
    }

    @Throws(IOException::class)
    override fun connect(endpoint: SocketAddress?, timeout: Int) {
        bindProtected(this, endpoint)
        super.connect(endpoint, timeout)
    }

    /**
     * Counts a network as usable only if it has cellular, Wi-Fi or Ethernet transport; missing
     * capabilities, as with no connectivity manager or an unknown network, give false.
     */
    private fun hasUsableTransport(network: Network): Boolean {
        val connectivityManager = AppEnvironment.getInstance().connectivityManager
        val networkCapabilities = connectivityManager?.getNetworkCapabilities(network)
        val hasCellular = networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        val hasWifi = networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        val hasEth = networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true

        // The following transports are queried but do not count as usable
        val hasWifiAware = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) == true
        } else {
            false
        }
        val hasBluetooth = networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) == true
        val hasLowPan = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
            networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) == true}
        else {
            false
        }


        return hasCellular || hasWifi || hasEth
    }

    /**
     * Turns an empty list into null so the ?.let chain in protectInternal skips to the "no
     * available network" path.
     */
    private fun <T> List<T>.nullIfEmpty(): List<T>? {
        return if (this.isEmpty()) null else this
    }

    /**
     * Returns the same socket it was given; the connect overloads ignore the result.
     */
    private fun bindProtected(sock: Socket, endpoint: SocketAddress?): Socket {
        return if (sock.isConnected) {
            sock
        } else {
            if (!useWhiteList) {
                protectInternal(sock, endpoint)
                sock
            } else {
                // With the whitelist on, only endpoints whose IP text appears in the cached
                // address list are protected; any other endpoint connects unprotected and nothing
                // is thrown.
                val addresses = HostAddressCache.hostAddresses
                val inetSocketAddress = endpoint as? InetSocketAddress
                val hostString = inetSocketAddress?.address?.hostAddress
                // hostString is null when the endpoint is not a resolved InetSocketAddress; the
                // contains check then decides whether that null is listed.
                if (addresses.contains(hostString)) {
                    NoLog.e("protected") { "endpoint hostString=${hostString} in whiteList" }
                    protectInternal(sock, endpoint)
                }
                sock
            }
        }
    }

    @SuppressLint("PrivateApi", "DiscouragedPrivateApi")
    private fun protectSocket(socket: Socket): Boolean {
        try {
            //通过反射调用getFileDescriptor$()方法
            val getFileDescriptor = getFileDescriptorMethod?.invoke(socket)
            // A null or non-FileDescriptor result returns false, so protectInternal falls back to
            // binding a network.
            val descriptor = getFileDescriptor as? FileDescriptor ?: return false
            val result  = protect(descriptor)
            NoLog.e("protected") { "protected using protectFromVPN result: $result " }
            // A false result from protectFromVpn also sends protectInternal to the network
            // fallback.
            return result
        } catch (e: Exception) {
            // Reflection failures, including those thrown while protect resolves its methods, are
            // logged and reported as false instead of propagating.
            NoLog.e("protected", { "protected using protectFromVPN error" }, e)
        }
        return false
    }

    private fun protectInternal(sock: Socket, endpoint: SocketAddress?) {
        // Blocks the calling thread until protection finishes or the 3000 ms withTimeout limit
        // cancels it.
        runBlocking {
            withTimeout(3000L) {
                if (protectSocket(sock)) {
                    return@withTimeout
                }
                val connectivityManager =
                    AppEnvironment.getInstance().connectivityManager
                val allNetworks = connectivityManager?.allNetworks
                if (allNetworks != null) {
                    val availableNetworks = mutableListOf<Network>()
                    for (network in allNetworks) {
                        if (hasUsableTransport(network)) {
                            availableNetworks.add(network)
                        }
                    }
                    NoLog.e("protected") { "get all available networks=${availableNetworks.joinToString(" ") { it.toString() }}" }
                    // Picks the first usable network in allNetworks order.
                    availableNetworks.nullIfEmpty()
                        ?.firstOrNull()
                        ?.let { network ->
                            try {
                                // A closed socket is skipped but still counts as handled, so no
                                // exception follows.
                                if (!sock.isClosed) {
                                    network.bindSocket(sock)
                                }

                            } catch (e: Exception) {
                                // A failed bind is logged and swallowed, so connect goes ahead on
                                // the default route.
                                NoLog.e("protected", {
                                    (endpoint as? InetSocketAddress)?.hostString + " failed to bind"
                                }, e)
                            }
                            return@withTimeout
                        }
                }
                NoLog.e("protected") { "no available network" }
                // Reached when allNetworks is null or no network qualifies; the exception leaves
                // connect, so super.connect never runs.
                throw SocketException("no available network")
            }
        }
    }

    companion object {
        // Android's Socket has this hidden method; where the platform lacks it, it is null and
        // sockets are protected by binding them to a network instead.
        @SuppressLint("DiscouragedPrivateApi")
        private val getFileDescriptorMethod: Method? = try {
            Socket::class.java.getDeclaredMethod("getFileDescriptor$")
        } catch (e: NoSuchMethodException) {
            null
        }
        /**
         * Both fields are filled by the first protect call and stay set after that.
         */
        var vpnClass: Class<*>? = null
        var protectMethod: Method? = null

        @SuppressLint("PrivateApi", "DiscouragedPrivateApi")
        fun protect(fileDescriptor: FileDescriptor): Boolean {
            // Checks again inside the class lock so that concurrent first calls resolve the class
            // and method only once.
            if (vpnClass == null) {
                synchronized(ProtectedSocket::class.java) {
                    if (vpnClass == null) {
                        // If Class.forName or getDeclaredMethod throws, vpnClass may remain null,
                        // so the lookup is retried on the next call.
                        vpnClass = Class.forName("android.net.NetworkUtils")
                        protectMethod = vpnClass!!.getDeclaredMethod(
                            "protectFromVpn",
                            FileDescriptor::class.java
                        )
                    }
                }
            }
            // protectFromVpn is invoked with vpnClass as the receiver; a null method or a
            // non-Boolean result yields false.
            return protectMethod?.invoke(vpnClass, fileDescriptor) as? Boolean ?: false
        }
    }
}
