/*
 * Singleton that returns the same fixed log message each time it is invoked.
 */
package com.miderex.core.dns

object CannotUseMessageLog: Function0<String> {
    override fun invoke(): String {
        return "can not use as a message"
    }
}
