package com.miderex.core.dns

import java.net.InetAddress
import org.xbill.DNS.ARecord
import org.xbill.DNS.Record

/**
 * Throws ClassCastException unless the record is ARecord; a null address prints "null" in the message.
 */
internal class PrereqAddressDescriber(
    private val prefix: String,
    private val record: Record,
    private val address: InetAddress?,
) : () -> Any by { "$prefix prereq ${(record as ARecord).javaClass.simpleName} -> ${address?.hostAddress}" }
