/*
 * Describes the reply size plus the position and limit of whatever buffer the Ref holds at
 * invocation.
 */
package com.miderex.core.dns

import java.nio.ByteBuffer
import kotlin.jvm.internal.Ref

internal class ReplyBufferInfo(
    private val size: Int,
    private val buffer: Ref.ObjectRef<ByteBuffer>,
) : () -> Any by { "reply size=$size pos=${buffer.element.position()} limit=${buffer.element.limit()}" }
