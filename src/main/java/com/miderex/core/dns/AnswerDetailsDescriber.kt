package com.miderex.core.dns

import org.xbill.DNS.CNAMERecord
import org.xbill.DNS.Record

/**
 * Every cast throws ClassCastException unless the record is CNAMERecord; all four getters run when
 * invoked.
 */
internal class AnswerDetailsDescriber(
    private val prefix: String,
    private val record: Record,
) : () -> Any by {
    "$prefix answer ${(record as CNAMERecord).javaClass.simpleName} -> ${record.target} ${record.dClass} ${record.ttl} ${
        record.name.toString(false)
    }"
}
