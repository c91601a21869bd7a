package com.miderex.core.proxy

internal class LooperContinuation(
    private val guard: LocalProxyQosServer.Guard,
) {

    var label: Int = 0

    var savedName: Any? = null

    var savedDirectory: Any? = null

    var savedCommand: Any? = null

    var restartCount: Int = 0

    var delayMillis: Long = 0

    var result: Any? = null

    fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // Sets the top bit while keeping the label's lower bits, then re-enters guard.looper with
        // this object.
        label = label or Int.MIN_VALUE
        return guard.looper(this)
    }

}
