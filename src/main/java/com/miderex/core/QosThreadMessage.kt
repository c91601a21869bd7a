package com.miderex.core

/**
 * Builds a log line with the id of the thread that invokes it.
 */
internal object QosThreadMessage : () -> Any {
    override fun invoke() = "current thread on getQos method is " + Thread.currentThread().id
}
