package analysis

import app.config.AppEnvironment
import app.config2.ApiUrls
import app.valrorio.SessionManager
import com.jallero.aesjni.AESEncrypt
import com.miderex.sdk.db.AppDatabase
import com.miderex.sdk.db.entity.LogEntity
import com.miderex.sdk.net.NetworkRepository
import java.net.URLDecoder
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

/** The log table through LogDao, and connection records stored, uploaded encoded and removed. */
@RunWith(RobolectricTestRunner::class)
class AnalysisRepositoryTest {
    private val server = StandInServer("127.0.0.1", 8388, "chacha20-ietf-poly1305", "log-test").start(0)
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        server.stop()
        // Later tests must not reach this stopped server through the shared setting.
        ApiUrls.localServer = null
    }

    // Room refuses the main thread.
    private fun <T> offMain(block: () -> T): T {
        var result: T? = null
        // join makes the worker's write visible here. The cast is unchecked because T may itself
        // be nullable.
        thread { result = block() }.join()
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    @Test
    fun aLogRowIsWrittenReadBackAndDeleted() {
        val dao = AppDatabase.getInstance(app).logDao()
        offMain { dao.insert(LogEntity("connectStart", "{\"a\":1}")) }

        val rows = offMain { dao.getRecentLogs(10) }
        assertEquals(listOf("connectStart" to "{\"a\":1}"), rows.map { it.url to it.block })

        offMain { dao.deleteSafe(rows.single()) }
        assertEquals(0, offMain { dao.getRecentLogs(10) }.size)
    }

    @Test
    fun aConnectStartRecordOfTheConnectFlowIsStoredUploadedEncodedAndRemoved() {
        server.serve("/sdk_v1/connectStart", "{}")
        ApiUrls.localServer = server.url()
        AppEnvironment.getInstance().attachContext(app).initPreferences(app)
        NetworkRepository.getInstance()

        // the points VpnManager.connect and startVpnCoroutine pass
        BuryingPoint.connectApi(0)
        BuryingPoint.connectStrategy(1)
        BuryingPoint.start()
        BuryingPoint.connectCount(3)
        BuryingPoint.onConfigTimeStamp(42L)
        // This ends the record. Its fields come from the calls above: a=0, p=1, cc=3, ts=42.
        BuryingPoint.onConnectStartEnd()

        // A single 40 s deadline covers both the upload wait and the row-removal wait.
        val deadline = System.currentTimeMillis() + 40_000
        fun uploads() = server.requests.filter { it.uri.startsWith("/sdk_v1/connectStart") }
        while (uploads().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        val block = URLDecoder.decode(uploads().single().uri.substringAfter("block="), "UTF-8")
            .replace('-', '+').replace('_', '/').let { it + "=".repeat((4 - it.length % 4) % 4) }
        val session = SessionManager.INSTANCE.sessionId
        assertEquals(16, session.length)
        assertEquals("{\"a\":0,\"p\":1,\"u\":\"$session\",\"cc\":3,\"ts\":42}", AESEncrypt.decode(app, block, "nimeid"))
        assertTrue(uploads().single().uri.contains("t="))

        val dao = AppDatabase.getInstance(app).logDao()
        // The row goes only after its upload is answered, so this polls until the table is empty.
        while (offMain { dao.getRecentLogs(10) }.isNotEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertEquals(0, offMain { dao.getRecentLogs(10) }.size)
    }
}
