package app.vpn.coroutines.logging

/**
 * A fixed message supplier. As an object, every use shares the one instance.
 */
object Http204FailLog : () -> String {
    override fun invoke() = "http 204 probe failed"
}
