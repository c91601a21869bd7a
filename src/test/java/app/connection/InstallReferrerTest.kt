package app.connection

import android.content.Intent
import android.os.Looper
import app.config.AppEnvironment
import app.config2.ApiUrls
import com.free.vpn.norderel.main.ScreensTestSupport.runUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** Install attribution: the Play Store's referrer (what VpnManager.install fetches after the check) and its broadcast. */
@RunWith(RobolectricTestRunner::class)
class InstallReferrerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandInServer("127.0.0.1", 8388, "chacha20-ietf-poly1305", "referrer-test").start(0)

    @Before
    fun setUp() {
        AppEnvironment.getInstance().attachContext(app).initPreferences(app)
    }

    @After
    fun tearDown() {
        server.stop()
        ApiUrls.localServer = null
    }

    @Test
    fun thePlayStoresReferrerIsStoredAndPostedParsedThenTakenFromStore() {
        val store = PlayStoreReferrerService("utm_source=google-play&utm_medium=organic").install(app)
        val repository = InstallReferrerRepository.getInstance()

        repository.fetchInstallReferrer(app)
        runUntil("referrer posted") { repository.referrerLiveData.value != null }
        assertEquals("utm_source=google-play&utm_medium=organic", AppPrefs.getInstallReferrer())
        assertEquals(hashMapOf("utm_source" to "google-play", "utm_medium" to "organic"), repository.referrerLiveData.value)

        // Clearing this lets the wait below see a new post rather than the first one.
        repository.referrerLiveData.value = null
        repository.fetchInstallReferrer(app)
        runUntil("stored referrer posted") { repository.referrerLiveData.value != null }
        assertEquals("google-play", repository.referrerLiveData.value!!["utm_source"])
        // Still one query: the second fetch is answered from the referrer kept in AppPrefs.
        assertEquals(1, store.asked)
    }

    @Test
    fun aGarbledReferrerBroadcastIsTakenAndItsEventSent() {
        server.serve("/api/log/addlogs", "{}")
        ApiUrls.localServer = server.url()
        // setPackage makes the broadcast explicit, delivered to this app's receivers.
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.packageName)
            .putExtra("referrer", "utm_source=%zz&x=1"))
        shadowOf(Looper.getMainLooper()).idle()

        fun events() = server.requests.filter { it.uri == "/api/log/addlogs" }.flatMap { request ->
            JSONObject(request.body).getJSONArray("events").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        }
        runUntil("event sent") { events().any { it.getString("name") == "get_gp_refere" } }
        val event = events().first { it.getString("name") == "get_gp_refere" }
        assertEquals("utm_source=%zz&x=1", event.getJSONObject("params").getString("referer"))
    }
}
