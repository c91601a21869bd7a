package com.miderex.core.dns

import o.b.a.v1

/**
 * Describes a question record by class name only; prefix comes first.
 */
internal class QuestionDescriber(
    private val prefix: String,
    private val record: v1,
) : () -> Any by { "$prefix question ${record::class.java.simpleName}" }
