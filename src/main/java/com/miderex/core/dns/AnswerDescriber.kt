/*
 * When invoked, builds the prefix, "answer" and the record's runtime simple class name.
 */
package com.miderex.core.dns

import org.xbill.DNS.Record

internal class AnswerDescriber(
    private val prefix: String,
    private val record: Record,
) : () -> Any by { "$prefix answer ${record::class.java.simpleName}" }
