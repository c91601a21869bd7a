// Stand-in for the maker's shared logging library (not in the tree): the log message for a failed
// QoS DNS probe.
package shared.app.core.logging

object ProbeFailMessage : () -> String {
    override fun invoke() = "dns probe failed"
}
