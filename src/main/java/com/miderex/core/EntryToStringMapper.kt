/*
 * Joins a map entry's key and value with an underscore, so key a and value 1 give a_1.
 */
package com.miderex.core

internal object EntryToStringMapper : (MutableMap.MutableEntry<String, String>) -> String {
    override fun invoke(entry: MutableMap.MutableEntry<String, String>): String {
        return "${entry.key}_${entry.value}"
    }
}
