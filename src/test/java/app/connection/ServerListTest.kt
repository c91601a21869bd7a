package app.connection

import app.config.AppEnvironment
import app.config2.ApiUrls
import com.miderex.core.util.Utils.md5
import com.miderex.sdk.connection.ConnectionConfig
import com.miderex.sdk.exposed.model.Server
import com.miderex.sdk.net.NetworkRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

/**
 * The server list as the SDK fetches, caches and picks from it, against the local stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class ServerListTest {
    private val server = StandInServer("127.0.0.1", 8388, "chacha20-ietf-poly1305", "list-test").start(0)
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ApiUrls.localServer = server.url()
        // What VpnManager.install sets up before the list is used.
        AppEnvironment.getInstance().attachContext(app).initPreferences(app)
        NetworkRepository.getInstance()
        // The shared store is cleared so each test starts with no list and no fetch time, which
        // forces a fetch.
        AppConfigStore.servers = null
        AppConfigStore.lastFetchTime = null
        AppConfigStore.connectionConfig = null
    }

    @After
    fun tearDown() {
        server.stop()
        ApiUrls.localServer = null
    }

    /**
     * The match is by prefix because a query string follows the path.
     */
    private fun distRequests() = server.requests.count { it.uri.startsWith("/psdk/pa/v3/dist") }

    // The config's build() makes it the one the next connect uses.
    private fun connect(@Suppress("UNUSED_PARAMETER") config: ConnectionConfig) = runBlocking {
        // The parameter goes unused, but building it in the argument has already made it current.
        // The !! fails the test when no connection comes back.
        ConnectionRepository.getInstance().connectAsync(Dispatchers.IO).await()!!
    }

    @Test
    fun listIsFetchedAndCachedThenReadFromTheCacheWithinTheExpiry() {
        val servers = runBlocking { LocationRepository.getInstance().getAllServers() }!!

        // one entry per server, premium entries marked
        assertEquals(listOf(101, 102, 201), servers.normalServers!!.map { it.serversList!!.single().serverId })
        assertTrue(servers.premiumServers!!.single().isPremium)
        assertEquals(listOf(1), servers.mcc!!["310"])
        val request = server.requests.single { it.uri.startsWith("/psdk/pa/v3/dist") }
        assertTrue(request.host.startsWith("dist-service.example"))
        assertTrue(request.uri.contains("p=" + app.packageName))
        assertEquals(servers, AppPrefs.getAllServers())
        assertTrue(AppPrefs.getCacheAllServersUpdateTime() > System.currentTimeMillis() - 60_000)

        val again = runBlocking { LocationRepository.getInstance().getAllServers() }
        assertEquals(servers, again)
        // The second read came from the cache, so the dist service was asked only once.
        assertEquals(1, distRequests())
    }

    @Test
    fun theUpdateLoopFetchesInTheBackgroundAndCanBeRestarted() {
        LocationRepository.getInstance().restartUpdating()
        waitFor { AppConfigStore.servers != null }
        val fetches = distRequests()

        LocationRepository.getInstance().restartUpdating()

        // The restart must trigger a fresh fetch, seen as a higher request count.
        waitFor { distRequests() > fetches }
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // This fails the test after 10 s instead of hanging.
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    @Test
    fun theRequestedCityIsChosenAndItsConfigDecodesToTheServedProxy() {
        val newYork = Server(1, "New York", "United States", "US", false, 101, null, null)
        val (proxy, city, chosen) = connect(ConnectionConfig.Builder(3).withCity(newYork).build())

        assertEquals(1, city.cityId)
        // the better rated of the city's two servers
        assertEquals(102, chosen.serverId)
        assertEquals("127.0.0.1", proxy.host)
        assertEquals(8388, proxy.port)
        assertEquals("list-test", proxy.pass)
        assertEquals("chacha20-ietf-poly1305", proxy.method)
        // The proxy's vpsId matches the chosen server's id.
        assertEquals(102, proxy.vpsId)
        assertTrue(distRequests() >= 1)
    }

    @Test
    fun withNoCityTheBestRatedFreeServerIsChosen() {
        val (_, city, chosen) = connect(ConnectionConfig.Builder(1).build())

        // Frankfurt (90) over New York (80, 60); London (95) is premium
        assertEquals("Frankfurt", city.cityName)
        assertEquals(201, chosen.serverId)
    }

    @Test
    fun aLastCityNoLongerListedFallsBackToTheUnitedStates() {
        val gone = Server(99, "Gone", "Nowhere", "XX", false, 999, null, null)
        val (_, city, _) = connect(ConnectionConfig.Builder(3).withCity(gone).build())

        // An unlisted city falls back to a United States city.
        assertEquals("United States", city.nation)
    }

    @Test
    fun aFailedFetchAfterTheExpiryFallsBackToTheCache() {
        val cached = runBlocking { LocationRepository.getInstance().getAllServers() }!!
        // both the dist service and the proxy's own list now answer with no servers
        server.serve("/psdk/pa/v3/dist", "{\"code\":0}")
        // The proxy's own list lives at the md5 of the package name plus ".json".
        server.serve("/" + app.packageName.md5() + ".json", "{\"code\":0}")
        // Backdating the last fetch by 31 minutes puts the cache past its expiry, so a fetch is
        // tried again.
        AppConfigStore.lastFetchTime = System.currentTimeMillis() - 31 * 60_000L

        val servers = runBlocking { LocationRepository.getInstance().getAllServers() }

        // The second dist request proves the refetch happened. Because it answered with no
        // servers, the cached list is returned.
        assertEquals(2, distRequests())
        assertEquals(cached, servers)
    }
}
