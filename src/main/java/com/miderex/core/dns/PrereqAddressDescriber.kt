package com.miderex.core.dns

import java.net.InetAddress
import o.b.a.f_2
import o.b.a.v1

/**
 * Throws ClassCastException unless the record is f_2; a null address prints "null" in the message.
 */
internal class PrereqAddressDescriber(
    private val prefix: String,
    private val record: v1,
    private val address: InetAddress?,
) : () -> Any by { "$prefix prereq ${(record as f_2).javaClass.simpleName} -> ${address?.hostAddress}" }
