// Stand-in for the maker's shared utility library (not in the tree): a Runnable that runs a
// Kotlin block, for Handler.post.
package shared.common.vpn.library.util

class BlockRunnable(private val block: () -> Unit) : Runnable {
    override fun run() = block()
}
