/*
 * Produces the reply buffer for the DNS request held by the wrapped ResolveCoroutine. It tries the
 * cache first when usingDnsCache is set, and otherwise forwards the request through a SOCKS5
 * server. The state it reads and writes lives in that ResolveCoroutine: the dns client, host,
 * request, buffer, and the prepareDnsResponsePacket and replied holders. A debug query is
 * forwarded with a buffer filled by strategyFillDnsQuery, while any other query is forwarded with
 * the original buffer. Both paths pick usSocks5Server over socks5Server only when ACL dispatch is
 * on and the question's host is in forwardUSHostSet.
 */
package com.miderex.core.dns

import com.miderex.core.BaseVpnService
import com.miderex.core.util.NoLog
import java.net.SocketAddress
import java.nio.ByteBuffer
import org.xbill.DNS.Opcode
import org.xbill.DNS.Type

class ResolveRemoteCoroutine(val resolve: ResolveCoroutine) {

    suspend operator fun invoke(): ByteBuffer {
        // When usingDnsCache is off, packet starts as null and the request always goes to
        // forwarding.
        var packet = if (resolve.dns.usingDnsCache) {
            resolve.dns.usingDnsCache(
                    resolve.host.element ?: "",
                    resolve.request,
                    resolve.buffer
            )
        } else null
        // A cached packet clears both prepareDnsResponsePacket and replied; that is what the code
        // sets, so callers reading these flags must expect false here.
        if (packet != null) {
            resolve.prepareDnsResponsePacket.element = false
            resolve.replied.element = false
        } else {
            if (resolve.dns.isDebugDnsQuery(resolve.request)) {
                val host = resolve.request.question.name.toString(true)
                val socks5Forwarder = if (BaseVpnService.useAclDispatch &&
                        Dns2Socks5Client.forwardUSHostSet.contains(host)
                ) {
                    resolve.dns.usSocks5Server
                } else {
                    resolve.dns.socks5Server
                }
                NoLog.e("dnsdns", RemoteSolvingLogger(socks5Forwarder))
                // Here strategyFillDnsQuery runs as an extension in resolve.dns's scope and fills
                // resolve.buffer for this request, rather than sending resolve.buffer as it came
                // in.
                packet = resolve.dns.selectForward(
                        resolve.request,
                        with(resolve.dns) { resolve.request.strategyFillDnsQuery(resolve.buffer) },
                        socks5Forwarder
                )
            } else {
                var socks5Forwarder: SocketAddress = resolve.dns.socks5Server
                // The host check runs only when the opcode is QUERY, a question exists and its type is
                // A; any other request keeps the default socks5Server.
                if (resolve.request.header.opcode == Opcode.QUERY && resolve.request.question != null) {
                    if (resolve.request.question!!.type == Type.A) {
                        val host = resolve.request.question.name.toString(true)
                        socks5Forwarder = if (BaseVpnService.useAclDispatch &&
                                Dns2Socks5Client.forwardUSHostSet.contains(host)
                        ) {
                            resolve.dns.usSocks5Server
                        } else {
                            resolve.dns.socks5Server
                        }
                    }
                }
                packet = resolve.dns.selectForward(
                        resolve.request,
                        resolve.buffer,
                        socks5Forwarder
                )
            }
        }
        // The !! throws NullPointerException if neither the cache nor selectForward produced a
        // packet.
        return packet!!
    }
}
