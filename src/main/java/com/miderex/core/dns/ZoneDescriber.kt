/*
 * When invoked, builds the prefix, "zone" and the record's runtime simple class name.
 */
package com.miderex.core.dns

import org.xbill.DNS.Record

internal class ZoneDescriber(private val prefix: String, private val record: Record) :
    () -> Any by { "$prefix zone ${record::class.java.simpleName}" }
