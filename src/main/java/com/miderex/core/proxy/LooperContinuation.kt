package com.miderex.core.proxy

import com.miderex.core.guard.GuardedProcessPool

/**
 * The state of a looper: a process guard's restart loop (guard) or the QoS server's protect
 * looper (server).
 */
internal class LooperContinuation private constructor(
    private val guard: GuardedProcessPool.Guard?,
    val server: LocalProxyQosServer?,
) {
    constructor(guard: GuardedProcessPool.Guard) : this(guard, null)

    constructor(server: LocalProxyQosServer) : this(null, server)

    var label: Int = 0

    var savedName: Any? = guard?.name

    var savedDirectory: Any? = guard?.directory

    var savedCommand: Any? = guard?.command

    var restartCount: Int = 0

    /** A guarded process that exits sooner than this after its start is not restarted. */
    var delayMillis: Long = 1000

    var result: Any? = null

    var savedLocal1: Any? = null
    var savedLocal2: Any? = null
    var savedLocal3: Any? = null
    var savedLocal4: Any? = null
    var savedLocal5: Any? = null
    var savedLocal6: Any? = null
    var savedLocal7: Any? = null

    suspend fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // Sets the top bit while keeping the label's lower bits, then re-enters the looper with
        // this object.
        label = label or Int.MIN_VALUE
        return if (guard != null) guard.looper(this) else server?.looper()
    }

}
