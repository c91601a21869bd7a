package com.miderex.core.dns

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import com.miderex.core.TestVpnService
import com.miderex.core.model.Proxy
import com.miderex.core.util.Utils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.Type
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class DnsResolveTest {
    private val answer = InetAddress.getByName("10.9.8.7")

    /** A SOCKS5 relay's UDP side on 127.0.0.1: answers each wrapped A query with [answer], wrapped the same way. */
    private fun socks5Udp() = DatagramSocket(0, InetAddress.getLoopbackAddress()).also { udp ->
        thread(isDaemon = true) {
            val packet = DatagramPacket(ByteArray(512), 512)
            while (!udp.isClosed) try {
                packet.length = 512
                udp.receive(packet)
                // RSV RSV FRAG, then an IPv4 address and port
                val request = Message(packet.data.copyOfRange(10, packet.length))
                val response = Message(request.header.id)
                response.header.setFlag(Flags.QR.toInt())
                response.addRecord(request.question, Section.QUESTION)
                response.addRecord(ARecord(request.question.name, DClass.IN, 60, answer), Section.ANSWER)
                // The reply reuses the request's 10-byte header, so it names the same address and
                // port back.
                val reply = packet.data.copyOf(10) + response.toWire()
                udp.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            } catch (e: Exception) {
            }
        }
    }

    @Test
    fun localDnsHostFallsBackToTheRemoteResolverWhenTheLocalLookupFails() {
        val service = Robolectric.setupService(TestVpnService::class.java)
        socks5Udp().use { udp ->
            val relay = InetSocketAddress("127.0.0.1", udp.localPort)
            // The relay serves as both SOCKS5 addresses the client takes, so every wrapped query
            // reaches socks5Udp.
            val client = Dns2Socks5Client(service, service, { emptyArray() }, DnsOverSocks5("127.0.0.1", 53), relay,
                relay, HostsFile(), null, Proxy(host = "127.0.0.1", port = 8388), { _, _ -> null }, { _, _, _ -> }, {})
            // No network has a DNS server here, so the local lookup fails.
            CustomDnsList.getInstance().addLocalDnsHost("local.example.org")
            val request = Message.newQuery(Record.newRecord(Name.fromString("local.example.org."), Type.A, DClass.IN))
            // After flip, position is 0 and the limit is the query's length. The cast is needed
            // where flip() is declared to return Buffer.
            val buffer = ByteBuffer.allocate(512).put(request.toWire()).flip() as ByteBuffer

            val reply = runBlocking {
                ResolveCoroutine(client, Ref.ObjectRef(), request, buffer, Ref.BooleanRef(), Ref.BooleanRef(),
                    Ref.BooleanRef()).resolve(this)
            }

            // With the local lookup failing, this answer can only have come from the relay.
            assertEquals(listOf(answer), Message(reply).getSectionArray(Section.ANSWER).map { (it as ARecord).address })
        }
    }

    @Test
    fun hostIsSentWhenItsLastAddressIsAlreadyBypassed() {
        val fresh = InetAddress.getByName("10.1.1.1")
        val bypassed = InetAddress.getByName("10.1.1.2")
        DomainManager.addOrUpdate("several.example.org", bypassed.hostAddress!!, 200, true)
        // Every stored entry for the host gets status 2, the state this test treats as already
        // bypassed.
        DomainManager["several.example.org"].forEach { DomainManager.updateStatus(it, 2) }
        // Utils.context must be set before Utils.getConnectivityManager reads it.
        Utils.context = RuntimeEnvironment.getApplication()
        val cm = Utils.getConnectivityManager(Utils.context)!!
        // The one Wi-Fi network resolves the host to both addresses, the bypassed one last.
        cm.allNetworks.forEach { shadowOf(cm).setNetworkCapabilities(it, ShadowNetworkCapabilities.newInstance()) }
        val network = object : Network(4242) {
            // The bypassed address comes last, so it is the host's last address.
            override fun getAllByName(host: String?) = arrayOf(fresh, bypassed)
        }
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        // sendJob is private. Reading it by reflection shows whether a new send job was started.
        val sendJob = DomainManager::class.java.getDeclaredField("sendJob").apply { isAccessible = true }
        val before = sendJob.get(null)

        DomainManager.add2WaitingBypassDomainList("several.example.org") { emptyArray() }

        try {
            val deadline = System.currentTimeMillis() + 5000
            // Polls for up to 5 s until sendJob is replaced.
            while (sendJob.get(null) === before && System.currentTimeMillis() < deadline) Thread.sleep(100)
            assertNotSame("the send job starts", before, sendJob.get(null))
        } finally {
            // DomainManager is shared static state. It is cleared and its job stopped even if the
            // assert fails, so later tests do not see this host or its network.
            DomainManager.clear()
            DomainManager.tryStopSendDomain2LocalJob()
            shadowOf(cm).removeNetwork(network)
        }
    }
}
