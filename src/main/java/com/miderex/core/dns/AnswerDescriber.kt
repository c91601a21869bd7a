package com.miderex.core.dns

import o.b.a.v1

/**
 * Names only the answer record's class, whatever its type; it does no cast.
 */
internal class AnswerDescriber(
    private val prefix: String,
    private val record: v1,
) : () -> Any by { "$prefix answer ${record::class.java.simpleName}" }
