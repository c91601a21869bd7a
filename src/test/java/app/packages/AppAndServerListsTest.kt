package app.packages

import com.miderex.sdk.exposed.model.Server
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The recommended apps and the server list's country groups, as the screens get them. */
@RunWith(RobolectricTestRunner::class)
class AppAndServerListsTest {
    @Test
    fun anInstalledBrowserIsRecommendedOnce() {
        val chrome = PackageUtils.AppInfo(name = "Chrome", packageName = "com.android.chrome", version = "1", versionCode = 1, icon = null)
        assertEquals(listOf(chrome), runBlocking { PackageUtils.recommendList(listOf(chrome)) })
    }

    @Test
    fun eachCountryIsOneGroupWhenLevelsTie() {
        fun group(code: String, premium: Boolean) = ServerUtils.ServerGroup(code, code, 100, listOf(
            ServerUtils.ServerItem(code, code, code, 50, premium, Server(1, code, code, code, premium, 1, null, null))))
        val merged = ServerUtils.mergeGroups(listOf(group("de", false), group("fr", false)), listOf(group("de", true), group("fr", true)))
        assertEquals(listOf("de" to 2, "fr" to 2), merged.map { it.groupId to it.servers.size })
    }
}
