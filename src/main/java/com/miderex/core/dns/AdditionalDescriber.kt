/*
 * When invoked, builds the prefix, "additional" and the record's runtime simple class name.
 */
package com.miderex.core.dns

import org.xbill.DNS.Record

internal class AdditionalDescriber(
    private val prefix: String,
    private val record: Record,
) : () -> Any by { "$prefix additional ${record::class.java.simpleName}" }
