// Stand-in for the maker's common library (not in the tree): the install channel shown in the
// about screen's debug panel; empty until set.
package base.app.common.shared.data

object ChannelInfo {
    private var channel = ""

    @JvmStatic
    fun getChannel(): String = channel

    @JvmStatic
    fun setChannel(value: String) {
        channel = value
    }
}
