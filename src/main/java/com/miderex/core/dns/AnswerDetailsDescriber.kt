package com.miderex.core.dns

import o.b.a.l_2
import o.b.a.v1

/**
 * Every cast throws ClassCastException unless the record is l_2; s, i, m and j are all called when
 * invoked.
 */
internal class AnswerDetailsDescriber(
    private val prefix: String,
    private val record: v1,
) : () -> Any by {
    "$prefix answer ${(record as l_2).javaClass.simpleName} -> ${(record as l_2).s()} ${(record as l_2).i()} ${(record as l_2).m()} ${
        (record as l_2).j().a(false)
    }"
}
