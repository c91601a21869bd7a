/*
 * Builds the DNS reply for one request, either answering locally or falling back to a lazily
 * started remote resolution. Non-standard queries and record types other than A and AAAA go
 * straight to the remote path. Marker hosts, AAAA queries while proxy IPv6 is off, dotless names
 * and hosts found in the ad or custom IP lists get a locally cooked answer, and names flagged for
 * local DNS are sent to the system resolver. The Ref fields carry state shared with the caller and
 * with ResolveRemoteCoroutine, which receives this instance. Any exception turns into a SERVFAIL
 * reply written into the same buffer.
 */
package com.miderex.core.dns

import com.miderex.core.dns.Dns2Socks5Client.Companion.orNull
import com.miderex.core.util.NoLog
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.xbill.DNS.Message
import org.xbill.DNS.Opcode
import org.xbill.DNS.Rcode
import org.xbill.DNS.Type

/**
 * Per-request state; the Ref wrappers let resolve publish the host name, the replied flag and the
 * forwarded flag to code holding the same references.
 */
class ResolveCoroutine(
    internal val dns: Dns2Socks5Client,
    internal val host: Ref.ObjectRef<String?>,
    internal val request: Message,
    internal val buffer: ByteBuffer,
    internal val prepareDnsResponsePacket: Ref.BooleanRef,
    internal val replied: Ref.BooleanRef,
    private val forwarded: Ref.BooleanRef
) {
    /**
     * Returns the caller's buffer holding a wire-format reply; each local branch cancels and joins
     * the unstarted remote job before returning, so no remote lookup runs for it.
     */
    suspend fun resolve(coroutineScope: CoroutineScope): ByteBuffer {
        // Started only when awaited; cancelled when the answer is produced locally
        val remoteDeferred: Deferred<ByteBuffer> = coroutineScope.async(Dispatchers.IO, CoroutineStart.LAZY) {
            ResolveRemoteCoroutine(this@ResolveCoroutine)()
        }
        return try {
            request.header.let { header ->
                if (header.opcode != Opcode.QUERY) {
                    replied.element = false
                    NoLog.e("dnsdns") { "not a standard query" }
                    return remoteDeferred.await()
                }
            }

            request.question.let { question ->
                val ipv6 = question != null && question.type == Type.AAAA
                host.element = question.name.toString(true)
                // toString(true) drops the final dot, so a query for "localhost." becomes
                // "localhost", is treated as invalid and gets NXDOMAIN below.
                val invalidHost = !host.element!!.contains(".")
                // For this marker an A query gets one fixed IPv4 address and an AAAA query gets an
                // empty answer, with no TTL argument.
                if (host.element!!.contains("VB2LIGHT", ignoreCase = true)) {
                    remoteDeferred.cancelAndJoin()
                    buffer.clear()
                    replied.element = false
                    NoLog.e("dnsdns") { "${host.element} ipv6=$ipv6" }
                    val addresses = if (ipv6) emptyList() else listOf(InetAddress.getByName("172.19.0.3"))
                    return Dns2Socks5Client.cookDnsResponse(request, addresses, null, buffer = buffer)
                }
                // Before answering this marker, the host is handed to DomainManager;
                // withTimeoutOrNull returns null after 3000 ms instead of throwing, so the reply
                // with TTL 10 is still built.
                if (host.element!!.contains("LIGHTVB2", ignoreCase = true)) {
                    remoteDeferred.cancelAndJoin()
                    NoLog.e("dnsdns") { "${host.element} ipv6=$ipv6" }
                    NoLog.e("bypassHost") { "${host.element}" }
                    DomainManager.tryStopSendDomain2LocalJob()
                    withTimeoutOrNull(3000L) {
                        DomainManager.sendDomain2Local(host.element!!)
                    }
                    buffer.clear()
                    replied.element = false
                    val addresses = if (ipv6) emptyList() else listOf(InetAddress.getByName("172.19.0.3"))
                    return Dns2Socks5Client.cookDnsResponse(request, addresses, null, 10L, buffer)
                }
                // && binds tighter than ||, so this reads (ipv6 && !dns.proxy.ipv6) ||
                // invalidHost.
                if (ipv6 && !dns.proxy.ipv6 || invalidHost) {
                    remoteDeferred.cancelAndJoin()
                    buffer.clear()
                    replied.element = false
                    // An AAAA query for "a.com" with proxy IPv6 off gets an empty NOERROR answer,
                    // while "localhost" gets NXDOMAIN even when IPv6 is on; both use TTL 300.
                    if (ipv6 && !dns.proxy.ipv6 && !invalidHost) {
                        NoLog.e("dnsdns") { "ipv6 disabled: ${host.element}" }
                    } else {
                        NoLog.e("dnsdns") { "invalid host: ${host.element}" }
                    }
                    // an empty answer, or NXDOMAIN for an invalid host
                    return Dns2Socks5Client.cookDnsResponse(
                        request, emptyList(), null, 300L, buffer,
                        if (ipv6 && !dns.proxy.ipv6 && !invalidHost) Rcode.NOERROR else Rcode.NXDOMAIN
                    )
                } else if (question.type != Type.A) {
                    // Other types such as MX or TXT are resolved remotely unchanged.
                    replied.element = false
                    NoLog.e("dnsdns") { "not an A query: ${host.element}" }
                    return remoteDeferred.await()
                }
            }

            host.element?.let { hostName: String ->
                dns.logHost(hostName)
                // The forwarded flag is set before any custom lookup, so it holds even when a
                // local answer is returned.
                forwarded.element = hostName in Dns2Socks5Client.forwardUSHostSet

                // The ad list is checked before the user's custom list, so an ad entry wins for a
                // host present in both; an answer is cooked only when orNull yields a list.
                AdDomainManager.INSTANCE.getCustomHostIps(hostName)?.let { customHostIps ->
                    val customAddresses = customHostIps.map { InetAddress.getByName(it) }
                    customAddresses.orNull()?.let { addresses ->
                        remoteDeferred.cancelAndJoin()
                        buffer.clear()
                        replied.element = false
                        NoLog.e("dnsdns") { "ad host $hostName -> $addresses" }
                        NoLog.e("AdsRepository") { "ad host $hostName" }
                        return Dns2Socks5Client.cookDnsResponse(request, addresses, buffer = buffer)
                    }
                }

                CustomDnsList.getInstance().getCustomHostIps(hostName)?.let { customHostIps ->
                    val customAddresses = customHostIps.map { InetAddress.getByName(it) }
                    customAddresses.orNull()?.let { addresses ->
                        remoteDeferred.cancelAndJoin()
                        buffer.clear()
                        replied.element = false
                        NoLog.e("dnsdns") { "custom host $hostName -> $addresses" }
                        return Dns2Socks5Client.cookDnsResponse(request, addresses, buffer = buffer)
                    }
                }

                // resolveLocal writes the reply into buffer; any failure, including the 10 s
                // timeout, is caught and falls back to the remote result, and the socket is closed
                // on both paths.
                if (CustomDnsList.getInstance().getLocalDnsHost(hostName)) {
                    val localSocket = DatagramSocket()
                    return try {
                        NoLog.e("dnsdns") { "local dns: $hostName" }
                        withTimeout(10000L) {
                            dns.resolveLocal(localSocket, request, buffer)
                        }
                        // The remote job is cancelled only after the local reply has arrived.
                        remoteDeferred.cancelAndJoin()
                        buffer
                    } catch (e: Exception) {
                        NoLog.e("dnsdns", { "local dns failed" }, e)
                        remoteDeferred.await()
                    } finally {
                        try {
                            localSocket.close()
                        } catch (e: Exception) {
                            NoLog.e("dnsdns", { "close local socket failed" }, e)
                        }
                    }
                }

                NoLog.e("dnsdns") { "remote: $hostName" }
                if (!dns.forwardOnly && dns.remoteDomainMatcher?.containsMatchIn(hostName) == true) {
                    return remoteDeferred.await()
                }
            }

            // Every A query not answered by an earlier branch ends up here.
            return remoteDeferred.await()
        } catch (e: Exception) {
            // Failures from the remote await, a local branch or a host lookup land here; the
            // remote job is cancelled so it cannot keep writing into the buffer.
            replied.element = false
            remoteDeferred.cancelAndJoin()
            when (e) {
                is TimeoutCancellationException -> NoLog.e("dnsdns") { "timeout: ${host.element}" }
                is CancellationException -> {}
                else -> NoLog.e("dnsdns", e)
            }
            buffer.clear()
            // The SERVFAIL reply is built from the request, then flip sets the limit to the
            // written length and the position to zero, so the buffer is ready to read.
            buffer.put(Dns2Socks5Client.prepareDnsResponse(request).apply { header.setRcode(Rcode.SERVFAIL) }.toWire())
            buffer.flip()
            buffer
        }
    }
}
