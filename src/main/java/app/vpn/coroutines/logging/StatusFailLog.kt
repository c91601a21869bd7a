package app.vpn.coroutines.logging

/**
 * A fixed message supplier. As an object, every use shares the one instance.
 */
object StatusFailLog : () -> String {
    override fun invoke() = "status json probe failed"
}
