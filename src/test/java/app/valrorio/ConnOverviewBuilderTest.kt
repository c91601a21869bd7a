package app.valrorio

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The connection overview record, kept by AnalysisRepository: one record per session, from that session's values. */
@RunWith(RobolectricTestRunner::class)
class ConnOverviewBuilderTest {

    @Test
    fun secondSessionDoesNotReportTheFirstSessionsValues() {
        val records = mutableListOf<String>()
        val builder = ConnOverviewBuilder { records += it }
        SessionManager.INSTANCE.refreshSessionId()
        builder.start().nextRequest().setAttempt(1).setChannel(2).setConcurrency(3).setDuration(4).setNodeCount(5)
            .setProxy(true).setSuccess(true).setTimestamp(6).setVersion(7).recordElapsed().finish()
        assertEquals(1, records.size)

        // the next session sets only some of its values: no record
        SessionManager.INSTANCE.refreshSessionId()
        builder.start().setAttempt(1).finish()
        assertEquals(1, records.size)
    }
}
