package com.miderex.core.dns

import java.net.InetAddress
import o.b.a.f_2
import o.b.a.v1

/**
 * Throws ClassCastException if the record is not f_2; a null address prints "null".
 */
class AnswerAddressDescriber(
    private val prefix: String,
    private val record: v1,
    private val address: InetAddress?,
) : () -> Any by { "$prefix answer ${(record as f_2).javaClass.simpleName} -> ${address?.hostAddress}" }
