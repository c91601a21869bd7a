package app.packages

import app.log.AppPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The auto-connect and rate-dialog gates, as their counters and dates in AppPref stand. */
@RunWith(RobolectricTestRunner::class)
class ConfigGatesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val day = 86_400_000L

    @Before
    fun setUp() {
        // installed two days ago: past the new-user and active-day windows
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime =
            System.currentTimeMillis() - 2 * day
        AutoConnectConfig.INSTANCE.setConnectAllowed(true)
    }

    @Test
    fun autoConnectRunsOnceADayAndItsCounterIsItsOwn() {
        assertTrue(AutoConnectConfig.INSTANCE.canAutoConnect())
        // one try per start until allowed again
        assertFalse(AutoConnectConfig.INSTANCE.canAutoConnect())
        AutoConnectConfig.INSTANCE.recordAutoConnect()
        assertTrue(AppPref.autoConnectCount.endsWith("#1"))

        // the network alert's counter is kept apart
        AppPref.networkAlertMaxCount = "${System.currentTimeMillis()}#0"
        AutoConnectConfig.INSTANCE.setConnectAllowed(true)
        assertFalse(AutoConnectConfig.INSTANCE.canAutoConnect())

        // a count from yesterday no longer holds it back
        AppPref.autoConnectCount = "${System.currentTimeMillis() - day}#1"
        assertTrue(AutoConnectConfig.INSTANCE.canAutoConnect())
    }

    @Test
    fun autoConnectWaitsForTheActiveDaysAfterInstall() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime = System.currentTimeMillis()
        assertFalse(AutoConnectConfig.INSTANCE.canAutoConnect())
    }

    @Test
    fun rateDialogFollowsStarNewUserShownTodayAndLaunchInterval() {
        val now = System.currentTimeMillis()
        AppPref.lastLaunchTime = now - 31 * 60_000L
        assertTrue(RateDialogConfig.INSTANCE.shouldShowRateDialog(app))

        AppPref.lastLaunchTime = now
        assertFalse(RateDialogConfig.INSTANCE.shouldShowRateDialog(app))

        AppPref.lastLaunchTime = now - 31 * 60_000L
        AppPref.lastShowRateDialogTime = now
        assertFalse(RateDialogConfig.INSTANCE.shouldShowRateDialog(app))

        AppPref.lastShowRateDialogTime = now - 2 * day
        AppPref.hasRateDialogStar = true
        assertFalse(RateDialogConfig.INSTANCE.shouldShowRateDialog(app))

        AppPref.hasRateDialogStar = false
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime = now
        assertTrue(RateDialogConfig.INSTANCE.isNewUser(app))
        assertFalse(RateDialogConfig.INSTANCE.shouldShowRateDialog(app))
        assertEquals(1, RateDialogConfig.INSTANCE.newUseDay)
    }
}
