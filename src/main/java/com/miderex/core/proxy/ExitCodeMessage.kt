package com.miderex.core.proxy

internal class ExitCodeMessage(
    private val guard: LocalProxyQosServer.Guard,
    private val exitCode: Int,
) : () -> String {
    /**
     * The text is built only when invoked, so formatting happens on demand.
     */
    override fun invoke(): String {
        val name = guard.name
        return "$name unexpectedly exits with code $exitCode"
    }
}
