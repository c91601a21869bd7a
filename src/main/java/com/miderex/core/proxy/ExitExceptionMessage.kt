package com.miderex.core.proxy

internal class ExitExceptionMessage(
    private val guard: LocalProxyQosServer.Guard,
) : () -> String {

    override fun invoke(): String {
        val name = guard.name
        // Ends with a colon and space but carries no exception detail itself.
        return "process $name exit with exception: "
    }

}
