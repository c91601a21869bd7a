/*
 * Returns a constant label text, typed as Any, each time it is invoked.
 */
package app.connection2

object AutoSelectUsLabel : () -> Any {
    override fun invoke(): Any {
        return "自动选择美国服务器"
    }
}
