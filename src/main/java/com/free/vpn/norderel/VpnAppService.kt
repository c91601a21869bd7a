/*
 * Runs the app's VPN service on top of AppVpnService: it supplies app lists, the tap intent and a
 * custom RemoteViews notification layout, and wraps the base notification calls so that failures
 * are logged instead of thrown. A broadcast receiver, registered 10 seconds after creation, takes
 * string commands and drives two GlobalScope jobs. The listen job waits a configured cooldown,
 * opens a dialog activity, and posts a "VPN Getting Slow" notification if the dialog has not
 * reported back within 2 seconds. A count per day in AppPref caps those alerts. The other job logs
 * a foreground process_active event at most once a day and a background one shortly after the next
 * midnight.
 */
package com.free.vpn.norderel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.log2.Logger
import app.analytics.events.GenericEventLogger
import app.packages.AppBaseConfig
import app.packages.FormatHelper
import app.core.common.module.util.ThemeUtils
import app.log.AppPref
import app.core.common.module.util.report.ExceptionReporter
import app.kit.base.ext.time.isToday
import com.free.fast.swift.vpn.status.R
import com.free.vpn.norderel.main.MainActivity
import com.free.vpn.norderel.main.VpnQualityOnePixDialogActivity
import com.miderex.sdk.AppVpnService
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VpnAppService : AppVpnService(), Logger {
    private var serviceReceiver: VpnServiceReceiver? = null
    override val TAG = "vpn-service"
    override fun onCreate() {
        super.onCreate()
        try {
            // Failures here are swallowed so that onCreate still goes on to schedule the receiver.
            showKeepAliveNotification(getConfigureIntent(), "", false)
        } catch (e: Exception) {
        }
        // The receiver is registered only 10 seconds after creation, so commands broadcast before
        // then are not delivered to this service.
        GlobalScope.launch(Dispatchers.Main) {
            delay(10000)
            // The receiver holds the service only weakly; see VpnServiceReceiver.
            serviceReceiver = VpnServiceReceiver(this@VpnAppService)
            serviceReceiver?.apply {
                val filter = IntentFilter("com.free.vpn.norderel.VPN_SERVICE_RECEIVER")
                // Android 13 and later ask whether other apps may send to it: only this app does.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The receiver is registered on the application context, so it must be
                    // unregistered on that same context, as onDestroy does.
                    VpnApplication.getApplication().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    VpnApplication.getApplication().registerReceiver(this, filter)
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            showKeepAliveNotification(getConfigureIntent(), "", false)
        } catch (e: Exception) {
        }
        // The keep-alive notification is re-shown on every start command before the base class
        // handles the intent.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The safe call skips unregistering when the delayed registration has not run yet and
        // serviceReceiver is still null.
        serviceReceiver?.apply { VpnApplication.getApplication().unregisterReceiver(this) }
    }

    override fun getDefaultBlackList(): List<String> {
        // The package names are handed to the base class as its default blacklist, and how they
        // are used is up to AppVpnService. A fresh mutable list is built on each call.
        return mutableListOf(
            "com.delphicoder.flud.paid",
            "com.foossi.bitcloud",
            "com.frostwire.android",
            "com.kexmon.bittorent",
            "com.hrsali.movies.browser",
            "com.biglybt.android.client",
            "idm.internet.download.manager",
            "lt.yts",
            "com.amnis",
            "com.content.magnetsearch",
            "com.content.magnetsearch",
            "idm.internet.download.manager.plus",
            "com.asterisklab.tornado",
            "com.AndroidA.DroiDownloader",
            "com.technoxyz.android",
            "com.haris.ali.moviedownloader",
            "movie.tvshow.details",
            "com.yts.latest_movies",
            "org.itsasoftware.dast",
            "com.siberianwildapps.tapeer",
            "idm.internet.download.manager.adm.lite",
            "reminder.todo.list.com",
            "com.techbii.seedr",
            "net.yupol.transmissionremote.app",
            "org.equeim.tremotesf",
            "com.fahad.ali.movies",
            "org.transdroid.lite",
            "org.freedownloadmanager.fdm",
            "org.jsp.wide",
            "com.kevinforeman.nzb360",
            "mx.yts.sabinapp.yify",
            "app1337xfree.movies.tvseries.music.free.app.nw",
            "org.viento.breeze",
            "org.acestream.media",
            "com.resilio.sync",
            "cn.rootvip.download",
            "org.viento.probreeze",
            "com.emilcodes.yts_browser",
            "com.gianlu.aria2app",
            "com.ytsmoviedownload.moviedownloader",
            "com.movie.skd.downloader",
            "com.ss.video",
            "com.portcase.player.android",
            "com.movie.hd.movies",
            "org.acestream.media.atv",
            "com.masterwok.shrimplesearch",
            "app.no.ytsnoads",
            "com.neogb.rtac",
            "com.tutor93.tovplay",
            "movie.show.moviedownloader",
            "free.freemovies.moviedownloader.yts",
            "com.uzbeckyi.gambit",
            "nl.timkatgert.nzbmanager",
            "com.rsa.transgui",
            "com.kexmon.theMovieApp",
            "com.flowapp.tvmagnet",
            "demo.magnet.glitter",
            "com.rsa.transguip",
            "com.gbsoft.transmission",
            "com.downloadmanager.moviedownloader",
            "com.sg.moviesindex",
            "cili.niao.search.bt.ci.li",
            "com.redhat.movie_downloader",
            "com.flowapp.tvmagnet2",
            "com.horizonhigh.webseriesdownloader",
            "com.efs.movietime",
            "com.sancel.vlmediaplayer",
            "com.revolgenx.lemillion",
            "Bitport.io",
            "io.bitport.app",
            "topl.app.player.android",
            "com.logiclooper.idm",
            "com.rubycell.apps.internet.download.manager",
            "com.skaytouch.skydownloader",
            "idm.full.free",
            "com.appybuilder.ideaberry0.tolink",
            "it.emrc.android",
            "com.internet.delivered",
            "com.ap.transmission.btc",
            "com.box.video.downloader",
            "org.dkf.jmule",
            "org.dkfsoft.AndroidMuleFree",
            "org.dkfsoft.AMule",
            "org.anacletus.geted2k",
            "com.devwom.amldonkey",
            "org.genux.muledroid",
            "zerolab.android.pdown",
            "com.delphicoder.flud",
            "com.vuze.android.remote",
            "com.haris.coding.muvi"
        )
    }

    override fun getDefaultWhiteList(): List<String> {
        // The default whitelist is empty, and getNotUsingProxyApps and getPreloadAdsDomain
        // likewise add nothing.
        return emptyList()
    }

    override fun getNotUsingProxyApps(): MutableList<String>? {
        return null
    }

    override fun getSmallIcon(): Int {
        // Debug logs from these overrides are posted to the main thread rather than written on the
        // calling thread.
        GlobalScope.launch(Dispatchers.Main) {
            logDebug("getSmallIcon")
        }
        return R.mipmap.app_icon_small
    }

    override fun getPreloadAdsDomain(): List<String> {
        return emptyList()
    }

    override fun getConfigureIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
        // The extra marks the launch as coming from the notification; MainActivity decides what to
        // do with it.
        intent.putExtra("source", 10010)
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity is brought forward and given the
        // intent instead of a new copy being stacked.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        return PendingIntent.getActivity(
            this, Random.nextInt(1000), intent, PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * The last views handed out by buildContentView and buildBigContentView are cached here so
     * that updateNotificationContent can change those same objects later.
     */
    private var customContentView: RemoteViews? = null

    private var customBigContentView: RemoteViews? = null

    override fun buildContentView(connected: Boolean): RemoteViews {
        GlobalScope.launch(Dispatchers.Main) {
            logDebug("getCustomContentView")
        }
        val contentView = createDefaultView(connected)
        // Caching the view lets later updates write into it. Each build replaces the previous
        // cached view.
        customContentView = contentView
        return contentView
    }

    override fun buildBigContentView(connected: Boolean): RemoteViews {
        GlobalScope.launch(Dispatchers.Main) {
            logDebug("getCustomBigContentView")
        }
        val contentView = createDefaultView(connected)
        customBigContentView = contentView
        return contentView
    }

    /**
     * Builds the shared layout in its initial state: the title colour follows dark mode, the time
     * is hidden, and the detail text and icon reflect the connection state.
     */
    fun createDefaultView(connected: Boolean): RemoteViews {
        GlobalScope.launch(Dispatchers.Main) {
            logDebug("createDefaultView")
        }
        val remoteViews = RemoteViews(packageName, R.layout.notification_vpn)

        if (ThemeUtils.isDarkMode(this)) {
            remoteViews.setTextColor(R.id.textTitle, Color.WHITE)
        } else {
            // The colour is an opaque ARGB value. The Long literal is narrowed to an Int so that
            // setTextColor accepts it.
            remoteViews.setTextColor(R.id.textTitle, 0xFF212121.toInt())
        }

        // The elapsed-time field stays hidden until the first updateNotificationContent call makes
        // it visible.
        remoteViews.setViewVisibility(R.id.textTime,View.GONE)
        remoteViews.setTextViewText(
            R.id.textDetail,
            if (connected) "Connected" else "Disconnected"
        )
        remoteViews.setImageViewResource(
            R.id.imageIcon,
            if (connected) R.drawable.ic_notify_connected else R.drawable.ic_notify_disconnected
        )

        return remoteViews
    }

    override fun updateNotificationContent(
        connected: Boolean,
        duration: Long?,
        uploadSpeed: Long?,
        downloadSpeed: Long?,
        location: String?,
        customNotification: Boolean?
    ) {
        // Both cached views get the same update. A view that was never built is null and is
        // skipped by the safe call.
        listOf(customContentView, customBigContentView).forEach {
            // Speeds, location and the custom flag are ignored here; only the connection state and
            // duration are shown.
            it?.apply {
                try {
                    // The dark-mode check is repeated so that a theme change since the build is
                    // picked up.
                    if (ThemeUtils.isDarkMode(this@VpnAppService)) {
                        setTextColor(R.id.textTitle, Color.WHITE)
                    } else {
                        setTextColor(R.id.textTitle, 0xFF212121.toInt())
                    }

                    setViewVisibility(R.id.textTime, View.VISIBLE)
                    setTextViewText(
                        R.id.textTime,
                        FormatHelper.INSTANCE.formatElapsedTime(duration ?: 0L))
                    setTextViewText(
                        R.id.textDetail,
                        if (connected) "Connected" else "Disconnected"
                    )
                    setImageViewResource(
                        R.id.imageIcon,
                        if (connected) R.drawable.ic_notify_connected else R.drawable.ic_notify_disconnected
                    )
                } catch (e: Throwable) {
                    // An error on one view is logged and the loop moves on to the other.
                    log("error", e)
                }
            }
        }
    }

    override fun showKeepAliveNotification(
        intent: PendingIntent?,
        content: String,
        customNotification: Boolean
    ) {
        GlobalScope.launch(Dispatchers.Main) {
            logDebug("showKeepAliveNotification")
        }

        // Any failure in the base implementation is logged and not rethrown, so callers such as
        // onCreate and onStartCommand are not interrupted.
        runCatching {
            super.showKeepAliveNotification(intent, content, customNotification)
        }.onFailure {
            log("error", it)
        }
    }

    override fun showStoppingNotification(intent: PendingIntent?) {
        GlobalScope.launch(Dispatchers.Main) {
            logDebug("showStoppingNotification")
        }

        runCatching {
            super.showStoppingNotification(intent)
        }.onFailure {
            log("error", it)
        }
    }

    override fun log(text: String, exception: Throwable, showStackTrace: Boolean) {
        // Both supertypes provide log, so the override picks Logger's version explicitly.
        // logException does the same.
        super<Logger>.log(text, exception, showStackTrace)
    }

    override fun logException(exception: Throwable) {
        super<Logger>.logException(exception)
    }

    /**
     * listenJob is the pending alert job, kept so that a later start or stop can cancel it. The
     * receiver sets dialogShown when the dialog activity reports that it was created.
     */
    private var listenJob : Job? = null
    private var dialogShown : Boolean = false
    /**
     * networkAlertMaxCount is stored as "time#count". For example, with "T#3", T today and a
     * configured maximum of 2, 3 > 2 and the method returns. A count equal to the maximum still
     * lets one more alert through.
     */
    suspend fun startListen() {
        val networkAlertData = AppPref.networkAlertMaxCount
        val seg = networkAlertData.split("#")
        // Any other stored format makes these parses throw. Inside the receiver, such errors are
        // reported.
        val lastTime = seg[0].toLong()
        // The count is per day: a stored time from an earlier day starts it again from 0.
        val count = if (lastTime.isToday()) seg[1].toInt() else 0
        if(lastTime.isToday() && count > AppBaseConfig.INSTANCE.networkAlertMaxCount) {
            return
        }
        // Cancelling first keeps at most one alert job alive and clears any earlier slow
        // notification. Resetting dialogShown makes the 2-second check look only at this round.
        stopListen()
        dialogShown = false
        listenJob  = GlobalScope.launch(Dispatchers.Main) {
            // The cooldown is in minutes; a value of 5 gives 300000 ms.
            delay(AppBaseConfig.INSTANCE.networkAlertCD * 60000L)
            // The time and count are written when the alert fires, not when the listen starts, so
            // a job cancelled during the cooldown uses up nothing.
            AppPref.networkAlertMaxCount = "${System.currentTimeMillis()}#${count + 1}"
            try {
                val context = this@VpnAppService
                val intent = Intent(context, VpnQualityOnePixDialogActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The activity is started through a PendingIntent. Request code 123 with
                // FLAG_UPDATE_CURRENT reuses one PendingIntent for every alert.
                PendingIntent.getActivity(context, 123, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE).send()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            //不知道为什么dialog没有开出来，就直接推出提醒
            delay(2000)
            // dialogShown is set only by the receiver's "dialog_create" command. If that command
            // has not arrived within 2 seconds, the notification is posted instead.
            if(!dialogShown) {
                showSlowNotification()
            }
        }
    }

    suspend fun stopListen() {
        // The listen job and the slow notification go away together, whether stop is called from
        // the receiver or from startListen.
        cancelNotification()
        listenJob?.cancel()
    }

    suspend fun cancelNotification() {
        val context = VpnApplication.getApplication()
        // ID 9527 is the same one that showSlowNotification posts under, so this removes that
        // notification.
        NotificationManagerCompat.from(context).cancel(9527)
    }

    suspend fun showSlowNotification() {
        val context = VpnApplication.getApplication()
        val mNotificationManager = NotificationManagerCompat.from(context)
        val channelId = "norderel"
        // Notification channels exist only from Android 8. On earlier versions the builder's
        // channel ID is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel3(mNotificationManager)
        }
        val intent = Intent(context, MainActivity::class.java)
        // The "check" action lets MainActivity tell this launch apart from one coming from the
        // keep-alive notification.
        intent.action = "check"
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(context, channelId)
        builder.apply {
            setAutoCancel(true)
            setSmallIcon(R.mipmap.app_icon_small)
            // The sound is cleared here and also on the channel, which is what controls sound on
            // Android 8 and later.
            setSound(null)
            setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            setContentTitle("VPN Getting Slow")
            setContentText("Open app and check")
        }
        val notification = builder.build()
        // Posting again under ID 9527 replaces any slow notification already shown.
        mNotificationManager.notify(9527, notification)
    }

    /**
     * processActiveJob is the pending background event, so that each call replaces the previous
     * schedule instead of adding to it.
     */
    private var processActiveJob : Job? = null
    suspend fun doProcessActiveLog() {
        //生命周期内，记录一次前台进程存活log
        if(!AppPref.foregroundLogTime.isToday()) {
            AppPref.foregroundLogTime = System.currentTimeMillis()
            GenericEventLogger.track("process_active", "act" to "foreground")
        }
        //生命周期内，记录一次后台进程存活log
        //1800秒随机
        processActiveJob?.cancel()
        processActiveJob = GlobalScope.launch(Dispatchers.Main) {
            // The time is read in the device's default time zone, which matches the day boundaries
            // used by isToday only if that helper also uses local time.
            val sdf = SimpleDateFormat("HH:mm:ss")
            val str = sdf.format(System.currentTimeMillis())
            val segs = str.split(":")
            // This is the time left until 23:59:59, plus a random 0 to 30 minutes. At 22:30:15 it
            // is 3600000 + 1740000 + 44000 = 5384000 ms before the random part, so the event lands
            // shortly after midnight.
            val delay = ((23 - segs[0].toInt()) * 60 * 60 * 1000L
                    + (59 - segs[1].toInt()) * 60 * 1000
                    + (59 - segs[2].toInt()) * 1000
                    + (0 .. 1800 * 1000).random()
                    )
            delay(delay)
            // When the job fires after midnight, a stored time from the previous day fails
            // isToday, so one background event is logged for the new day.
            if(!AppPref.backgroundLogTime.isToday()) {
                AppPref.backgroundLogTime = System.currentTimeMillis()
                GenericEventLogger.track("process_active", "act" to "background")
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun createNotificationChannel3(mNotificationManager: NotificationManagerCompat) {
        val channelId = "norderel"
        val channelName = "vpn_quality_notify"
        // High importance lets the slow-connection alert show prominently, while the badge and
        // sound are turned off. Creating a channel that already exists with this ID does not add a
        // second one.
        val chan =
            NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
        chan.setShowBadge(false)
        chan.setSound(null, null) // disabled sound
        mNotificationManager.createNotificationChannel(chan)
    }

    /**
     * Turns "key_cmd" string extras into calls on the service. The WeakReference keeps the
     * registered receiver from holding the service in memory, and once the service is gone,
     * commands are dropped.
     */
    class VpnServiceReceiver(service: VpnAppService) : BroadcastReceiver() {

        private val serviceRef: WeakReference<VpnAppService> = WeakReference(service)

        override fun onReceive(context: Context?, intent: Intent?) {
            // The work runs on the main thread, where the service's jobs and the dialogShown flag
            // are also touched.
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    val service = serviceRef.get()
                    val cmd = intent?.getStringExtra("key_cmd")

                    // A missing command, a collected service or an unknown command string does
                    // nothing.
                    if (service != null && cmd != null) {
                        when (cmd) {
                            "start_listen" -> {
                                // Both start and stop also reschedule the process-active logging.
                                service.startListen()
                                service.doProcessActiveLog()
                            }
                            "stop_listen" -> {
                                service.stopListen()
                                service.doProcessActiveLog()
                            }
                            "process_log" -> {
                                service.doProcessActiveLog()
                            }
                            "dialog_create" -> {
                                service.dialogShown = true
                            }
                            "cancel_notify" -> {
                                service.cancelNotification()
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Exceptions from any command, such as a malformed stored alert count, are
                    // reported here instead of crashing the coroutine.
                    ExceptionReporter.report(e)
                }
            }
        }

    }
}
