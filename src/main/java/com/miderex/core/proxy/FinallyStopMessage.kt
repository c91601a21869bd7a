package com.miderex.core.proxy

internal class FinallyStopMessage(
    private val guard: LocalProxyQosServer.Guard,
) : () -> String {

    /**
     * guard.name is read at invoke time, not when this object is built.
     */
    override fun invoke(): String {
        val name = guard.name
        return "start stopping process in finally: $name "
    }

}
