/*
 * Finds the process implementation's private pid field by reflection and makes it accessible.
 */
package com.miderex.core.proxy

import java.lang.reflect.Field

internal object PidFieldLookup : () -> Field {
    override fun invoke(): Field =
        Class.forName("java.lang.ProcessManager\$ProcessImpl").getDeclaredField("pid").apply {
            isAccessible = true
        }
}
