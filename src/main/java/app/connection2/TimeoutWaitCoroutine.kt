package app.connection2

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

// Records a timeout error unless one of the fetches already reported an error.
internal suspend fun awaitFetchTimeout(
    interfaceFailed: AtomicBoolean,
    directFailed: AtomicBoolean,
    lastError: Ref.ObjectRef<Exception?>
) {
    ConnectionUtil.suspendDelay(10000, listOf(interfaceFailed, directFailed))
    if (lastError.element == null) {
        lastError.element = CancellationException("fetch servers exceed 10s")
    }
}
