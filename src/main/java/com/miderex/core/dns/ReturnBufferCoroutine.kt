/*
 * Wraps a buffer so that invoking the instance returns that same buffer.
 */
package com.miderex.core.dns

import java.nio.ByteBuffer

class ReturnBufferCoroutine(val buffer: ByteBuffer) {

    operator fun invoke(): ByteBuffer {
        return buffer
    }
}
