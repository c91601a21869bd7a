/*
 * Builds, only when invoked, a log message showing the current value of the shared reference.
 */
package app.connection2

import kotlin.jvm.internal.Ref

internal class DecodedDataLog(private val decoded: Ref.ObjectRef<String?>) : () -> Any {
    override fun invoke(): Any = "解密之后的数据是: ${decoded.element}"
}
