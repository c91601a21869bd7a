package com.miderex.core.dns

import o.b.a.v1

/**
 * Additional section entry, described by class name only after the prefix.
 */
internal class AdditionalDescriber(
    private val prefix: String,
    private val record: v1,
) : () -> Any by { "$prefix additional ${record::class.java.simpleName}" }
