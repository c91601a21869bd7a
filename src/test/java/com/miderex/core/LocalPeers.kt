package com.miderex.core

import com.sun.net.httpserver.HttpServer
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Section
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The peers a connection reaches, all on 127.0.0.1: Debian's ss-server (the VPN server), a DNS
 * resolver answering every A query with [answer] over UDP and TCP, and an HTTP server with
 * /generate_204; [statusServer] is the proxy's status port 800.
 */
class LocalPeers : Closeable {
    val answer: InetAddress = InetAddress.getByName("10.9.8.7")
    val ssPort = freePort()
    /**
     * -u turns on UDP relaying as well, which DNS through the proxy needs. Output is discarded so
     * a full pipe cannot block the process.
     */
    private val ssServer = ProcessBuilder("ss-server", "-s", "127.0.0.1", "-p", "$ssPort", "-k", PASSWORD,
        "-m", METHOD, "-u").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    private val udp = DatagramSocket(0, InetAddress.getLoopbackAddress())
    /**
     * TCP DNS uses the same port number as UDP, so a single dnsPort serves both.
     */
    private val tcp = ServerSocket(udp.localPort, 50, InetAddress.getLoopbackAddress())
    val dnsPort: Int get() = udp.localPort
    val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/generate_204") { it.sendResponseHeaders(204, -1); it.close() }
        createContext("/hello") { it.sendResponseHeaders(200, 5); it.responseBody.use { body -> body.write("hello".toByteArray()) } }
        start()
    }
    private var statusServer: HttpServer? = null

    init {
        thread(isDaemon = true) {
            val packet = DatagramPacket(ByteArray(512), 512)
            // Every failure is swallowed, including the one close() causes, and the loop ends once
            // the socket is closed.
            while (!udp.isClosed) try {
                // Reset on every round, because receive shrinks length to the size of the last
                // packet.
                packet.length = 512
                udp.receive(packet)
                val reply = reply(packet.data.copyOf(packet.length))
                udp.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            } catch (e: Exception) {
            }
        }
        thread(isDaemon = true) {
            while (!tcp.isClosed) try {
                tcp.accept().use { socket ->
                    val input = DataInputStream(socket.getInputStream())
                    // DNS over TCP frames each message with a two-byte length, read here and
                    // written back below.
                    val query = ByteArray(input.readUnsignedShort()).also { input.readFully(it) }
                    val reply = reply(query)
                    DataOutputStream(socket.getOutputStream()).apply { writeShort(reply.size); write(reply); flush() }
                }
            } catch (e: Exception) {
            }
        }
        // These properties point the remote resolver and the probe host at these peers.
        System.setProperty("com.miderex.core.remoteDns", "127.0.0.1:$dnsPort")
        System.setProperty("com.miderex.core.probeHost", "127.0.0.1:${http.address.port}")
        // The constructor returns only once ss-server accepts connections, waiting at most 5 s.
        waitForPort(ssPort)
    }

    private fun reply(query: ByteArray): ByteArray {
        val request = Message(query)
        val response = Message(request.header.id)
        // QR marks the message as a response, and the id copied from the query lets clients match
        // the two.
        response.header.setFlag(Flags.QR.toInt())
        response.addRecord(request.question, Section.QUESTION)
        response.addRecord(ARecord(request.question.name, DClass.IN, 60, answer), Section.ANSWER)
        return response.toWire()
    }

    /** Serves {"status":1} at 127.0.0.1:800/status.json, the status port of a proxy on this host. */
    fun startStatusServer() {
        val deadline = System.currentTimeMillis() + 10_000
        // Port 800 may still be held from an earlier test, so the bind is retried every 200 ms for
        // up to 10 s.
        while (statusServer == null) try {
            statusServer = HttpServer.create(InetSocketAddress("127.0.0.1", 800), 0).apply {
                createContext("/status.json") {
                    val body = "{\"status\": 1}".toByteArray()
                    it.sendResponseHeaders(200, body.size.toLong())
                    it.responseBody.use { out -> out.write(body) }
                }
                start()
            }
        } catch (e: java.net.BindException) {
            if (System.currentTimeMillis() > deadline) throw e
            Thread.sleep(200)
        }
    }

    override fun close() {
        // Waits for ss-server to exit so its port is released before the next test picks ports.
        ssServer.destroy()
        ssServer.waitFor(5, TimeUnit.SECONDS)
        udp.close()
        tcp.close()
        http.stop(0)
        statusServer?.stop(0)
    }

    companion object {
        const val PASSWORD = "test-password"
        const val METHOD = "aes-256-gcm"

        /**
         * The socket is closed before the port is returned, so the port is either handed to a peer
         * or known to have no listener.
         */
        fun freePort() = ServerSocket(0).use { it.localPort }

        fun waitForPort(port: Int) {
            val deadline = System.currentTimeMillis() + 5000
            while (true) try {
                java.net.Socket("127.0.0.1", port).close()
                return
            } catch (e: java.io.IOException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(50)
            }
        }
    }
}
