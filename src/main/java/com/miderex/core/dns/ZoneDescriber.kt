package com.miderex.core.dns

import o.b.a.v1

/**
 * Logs only the record's class name, not its contents, after the prefix.
 */
internal class ZoneDescriber(private val prefix: String, private val record: v1) :
    () -> Any by { "$prefix zone ${record::class.java.simpleName}" }
