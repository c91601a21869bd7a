/*
 * Runs one staggered DNS probe: an A query for a test host goes through the server's SOCKS5
 * forwarder, and the outcome updates dnsQos, the shared counter and, on success only, the latency
 * queue. For the "us" proxy it also maps ad domains to their resolved IPv4 address. Each probe
 * then waits out the rest of its timeout.
 */
package com.miderex.core.proxy

import com.miderex.core.dns.AdDomainManager
import com.miderex.core.util.NoLog

import kotlinx.coroutines.delay

import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.Type

import shared.app.core.logging.ProbeFailMessage

import java.nio.ByteBuffer
import java.util.HashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.internal.Ref
import kotlin.math.max

internal class DnsProbeCoroutine(
	private val index: Int,
	private val server: LocalProxyQosServer,
	private val total: Int,
	private val timeout: Int,
	private val map: HashMap<String, String>,
	private val counter: AtomicInteger,
	private val queue: ConcurrentLinkedQueue<Int>,
	private val resultRef: Ref.ObjectRef<*>
) {
	var scope: Any? = null
	var savedScope: Any? = null
	var savedBuffer: ByteBuffer? = null
	var savedDomain: String? = null
	var savedPacket: Any? = null
	@JvmField var interval: Float = 0f
	@JvmField var halfTimeout: Float = 0f
	@JvmField var startTime: Long = 0L
	var label: Int = 0

	suspend fun invokeSuspend() {
		// stagger the probes so they spread over half of the timeout
		val delayMs = (index.toFloat() * (timeout / total.toFloat() / 2)).toLong()
		// With timeout 2000 and total 10, each step is 2000/10/2 = 100 ms, so probe 3 waits 300
		// ms.
		delay(delayMs)
		val start = System.currentTimeMillis()
		var buffer: ByteBuffer? = null
		try {
			// A wire query longer than 222 bytes overflows put and is counted as a failure.
			buffer = ByteBuffer.allocate(222)
			buffer.clear()
			val domain = server.testHostList[index]
			val packet = Message.newQuery(Record.newRecord(Name.fromString("$domain."), Type.A, DClass.IN, 120L))
			buffer.put(packet.toWire())
			server.dnsQos.packetSent()
			val answer = server.forward(buffer, server.socks5Server, false)
			answer.compact().flip()
			// Parsing starts from the first byte of the reply.
			answer.position(0)
			val message = Message(answer)
			if (server.proxy.abbreviation?.equals("us", ignoreCase = true) == true) {
				if (AdDomainManager.INSTANCE.contains(domain)) {
					// remember the first resolved A record of the ad domain
					val record = message.getSectionArray(Section.ANSWER).firstOrNull { it is ARecord } as? ARecord
					if (record != null) {
						// Keyed by the manager's mapped name when one exists, else by the probed
						// domain.
						map[AdDomainManager.INSTANCE.get(domain) ?: domain] = record.address.hostAddress
					}
				}
			}
			counter.incrementAndGet()
			server.dnsQos.packetOk()
			queue.add((System.currentTimeMillis() - start).toInt())
		} catch (e: Exception) {
			// The counter tracks finished probes, so failures increment it too.
			counter.incrementAndGet()
			// Cancellation is counted but not reported to dnsQos as a failure.
			if (e !is CancellationException) {
				server.dnsQos.packetFail()
				NoLog.e("TestQos", ProbeFailMessage, e)
			}
		}
		// A probe slower than the timeout waits zero here.
		val remaining = max(timeout - (System.currentTimeMillis() - start), 0L)
		delay(remaining)
	}
}
