/*
 * When invoked, builds the prefix, "question" and the record's runtime simple class name.
 */
package com.miderex.core.dns

import org.xbill.DNS.Record

internal class QuestionDescriber(
    private val prefix: String,
    private val record: Record,
) : () -> Any by { "$prefix question ${record::class.java.simpleName}" }
