/*
 * Closes the given descriptor if there is one, and returns null when the descriptor is null.
 */
package com.miderex.core

import android.os.ParcelFileDescriptor

@Suppress("FunctionName")
internal fun CloseDescriptorCoroutine(
        descriptor: ParcelFileDescriptor?
): Unit? {
    return descriptor?.close()
}
