/*
 * Identity function for strings, used where a String-to-String transform is required.
 */
package com.miderex.core.dns

object StringIdentity: (String) -> String {
    override fun invoke(text: String): String {
        return text
    }
}
