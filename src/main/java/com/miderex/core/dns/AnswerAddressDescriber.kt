package com.miderex.core.dns

import java.net.InetAddress
import org.xbill.DNS.ARecord
import org.xbill.DNS.Record

/**
 * Throws ClassCastException if the record is not ARecord; a null address prints "null".
 */
class AnswerAddressDescriber(
    private val prefix: String,
    private val record: Record,
    private val address: InetAddress?,
) : () -> Any by { "$prefix answer ${(record as ARecord).javaClass.simpleName} -> ${address?.hostAddress}" }
