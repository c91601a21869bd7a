package com.miderex.core.dns

import o.b.a.v1

/**
 * Authority section entry, described by class name only after the prefix.
 */
internal class AuthorityDescriber(
    private val prefix: String,
    private val record: v1,
) : () -> Any by { "$prefix authority ${record::class.java.simpleName}" }
