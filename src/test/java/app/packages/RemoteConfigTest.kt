package app.packages

import ads.remoteconfig.AdConfigRegistry
import ads.remoteconfig.builder.AdConfigBuilder
import app.config2.ApiUrls
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

/**
 * Remote-config sections (a Java and a Kotlin one) read what the stand-in server serves, keeping the code's
 * default for every key it leaves out.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    private val server = StandInServer("127.0.0.1", 8388, "chacha20-ietf-poly1305", "config-test").start(0)

    @After
    fun tearDown() {
        server.stop()
        ApiUrls.localServer = null
    }

    @Test
    fun aServedValueOverridesItsDefaultAndAMissingKeyKeepsIt() {
        server.serve("/api/appconfig/config/get",
            """{"buss":{"fun_app_base":{"splash_page_time":3500},"fun_connection":{"connect_server_timeout":12}}}""")
        ApiUrls.localServer = server.url()
        assertEquals(2000, AppBaseConfig.INSTANCE.splashPageTime)

        // as InitHelper.initRemoteConfig registers it
        AdConfigRegistry.register(AdConfigBuilder(RuntimeEnvironment.getApplication())
            .setBaseUrl("https://api.backend.example").setPath("/api/appconfig/config/get").setTimeout(900L).build())
        val deadline = System.currentTimeMillis() + 10_000
        while (AppBaseConfig.INSTANCE.splashPageTime == 2000 && System.currentTimeMillis() < deadline) Thread.sleep(50)

        assertEquals(3500, AppBaseConfig.INSTANCE.splashPageTime)
        assertEquals(2000, AppBaseConfig.INSTANCE.splashPageBackToHomeTime)
        assertEquals("none", AppBaseConfig.INSTANCE.desktopBadgerType)
        assertEquals(12, ConnectConfig.connectTimeout)
        assertEquals(5, ConnectConfig.loadConnectAdTimeout)
        // the app's own start-up registers it too: every config request went to the config host
        assertTrue(server.requests.filter { it.uri.startsWith("/api/appconfig/") }.all { it.host.startsWith("api.backend.example") })
    }
}
