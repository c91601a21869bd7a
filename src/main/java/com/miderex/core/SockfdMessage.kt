/*
 * Builds a log line with the descriptor's string form, or null when absent.
 */
package com.miderex.core

import android.os.ParcelFileDescriptor

internal class SockfdMessage(private val descriptor: ParcelFileDescriptor?) : () -> Any {
    override fun invoke(): Any {
        return "handleConnection sockfd is: $descriptor"
    }
}
