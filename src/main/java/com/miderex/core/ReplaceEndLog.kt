/*
 * Reports whether a descriptor was obtained and the milliseconds elapsed since startTime at invoke
 * time; a startTime of 1000 invoked at 1250 gives time=250.
 */
package com.miderex.core

import android.os.ParcelFileDescriptor

internal class ReplaceEndLog(
        private val descriptor: ParcelFileDescriptor?,
        private val startTime: Long
) : () -> Any {
    override fun invoke(): Any = "replace other end ${descriptor != null} time=${System.currentTimeMillis() - startTime}"
}
