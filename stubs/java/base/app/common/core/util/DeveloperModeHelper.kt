// Stand-in for the maker's common library (not in the tree): the library-wide developer mode the
// about screen's hidden panel turns on.
package base.app.common.core.util

object DeveloperModeHelper {
    var enabled = false
        private set

    @JvmStatic
    fun enable() {
        enabled = true
    }
}
