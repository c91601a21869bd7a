// Stand-in for the maker's crash-report library (not in the tree): the debug panel's test report,
// 1 a Java crash report, 0 an ANR report; this stand-in keeps the kinds asked for.
package base.app.common.shared.data

object Logger {
    val reports = ArrayList<Int>()

    @JvmStatic
    fun report(kind: Int) {
        reports.add(kind)
    }
}
