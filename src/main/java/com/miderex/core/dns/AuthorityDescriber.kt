/*
 * When invoked, builds the prefix, "authority" and the record's runtime simple class name.
 */
package com.miderex.core.dns

import org.xbill.DNS.Record

internal class AuthorityDescriber(
    private val prefix: String,
    private val record: Record,
) : () -> Any by { "$prefix authority ${record::class.java.simpleName}" }
