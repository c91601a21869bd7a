package app.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.config.AppEnvironment
import app.config2.ApiUrls
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

/** The app's HTTP client's base-URL rewriting and the protection of sockets to hosts it resolved. */
@RunWith(RobolectricTestRunner::class)
class HostRoutingTest {
    @Test
    fun onlyTheLeadingBasePathIsRewritten() {
        ApiUrls.localServer = null
        var sent: HttpUrl? = null
        val client = OkHttpClient.Builder().addInterceptor(BaseUrlInterceptor(ApiUrls.INSTANCE.baseUrl)).addInterceptor { chain ->
            sent = chain.request().url
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK").body("".toResponseBody()).build()
        }.build()
        client.newCall(Request.Builder().url("https://backend.example/sdk_v1/files/sdk_v1/list").build()).execute().close()
        assertEquals("/sdk_v1/files/sdk_v1/list", sent!!.encodedPath)
    }

    @Test
    fun aSocketToAResolvedHostsAddressIsProtected() {
        val app = RuntimeEnvironment.getApplication()
        AppEnvironment.getInstance().attachContext(app)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.allNetworks.forEach { network ->
            shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            })
        }
        // as ProtectedDns keeps it: the address text of a host it looked up by name
        HostAddressCache.hostAddresses.add("127.0.0.1")
        ServerSocket(0).use { listener ->
            val socket = ProtectedSocket()
            socket.connect(InetSocketAddress(InetAddress.getByAddress("api.backend.example", byteArrayOf(127, 0, 0, 1)), listener.localPort))
            socket.close()
            assertTrue(cm.allNetworks.any { shadowOf(it).isSocketBound(socket) })
        }
    }
}
