/*
 * Wraps BaseVpnService with the notification and app-list layer: subclasses supply default app
 * lists, the small icon and the RemoteViews layouts, and this class turns them into a foreground
 * notification. The stopping, all-time and connecting variants share one path that builds a
 * notification, starts foreground and then either refreshes its content or removes it.
 * showNotification starts two GlobalScope coroutines: one calls updateRealtimeTrafficLog at four
 * fixed delays, the other ticks about once a second to refresh and rebuild the notification.
 * closeResource must run to stop both coroutines; isRunning is the signal it shares with the
 * ticking loop.
 */
package com.miderex.sdk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.miderex.core.BaseVpnService
import com.miderex.core.analyse.Traffic
import com.miderex.core.util.NoLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class AppVpnService : BaseVpnService() {

    /**
     * Volatile because the ticking loop reads it on a Dispatchers.Default thread while
     * closeResource writes it from another coroutine.
     */
    @Volatile
    private var isRunning: Boolean = true
    /**
     * Last value from requestTraffic, kept so its first element's txRate and rxRate can feed
     * updateNotificationContent; 0 is used when it is null.
     */
    private var traffic: Pair<Traffic, Boolean>? = null
    /**
     * Handle to the once-a-second loop from showNotification, joined by closeResource.
     */
    private var trafficJob: Job? = null
    /**
     * Handle to the four-step traffic-log coroutine, cancelled by closeResource.
     */
    private var notificationJob: Job? = null
    private val TAG: String = "AppVpnService"

    abstract fun getDefaultBlackList(): List<String>

    abstract fun getDefaultWhiteList(): List<String>

    /**
     * Called on every enabled tick with the connected flag, elapsed time, rates, proxy country and
     * premium flag; the keep-alive path passes only isVPNConnected = false and leaves the rest
     * null.
     */
    abstract fun updateNotificationContent(
        isVPNConnected: Boolean,
        persistedTime: Long? = null,
        txRate: Long? = null,
        rxRate: Long? = null,
        country: String? = null,
        premium: Boolean? = null
    )

    /**
     * Called each time a builder is created, with true only when state equals 2.
     */
    abstract fun buildContentView(isVPNConnected: Boolean): RemoteViews

    abstract fun buildBigContentView(isVPNConnected: Boolean): RemoteViews

    abstract fun getSmallIcon(): Int

    /**
     * Built-in package names; getBlackListApps appends the subclass defaults to this list.
     */
    private val blackListApps = arrayListOf(
        "com.delphicoder.flud.paid", "com.foossi.bitcloud", "com.frostwire.android",
        "com.kexmon.bittorent", "com.sampledev.movies.browser", "com.biglybt.android.client",
        "idm.internet.download.manager", "lt.yts", "com.amnis", "com.content.magnetsearch",
        "com.content.magnetsearch", "idm.internet.download.manager.plus", "com.asterisklab.tornado",
        "com.AndroidA.DroiDownloader", "com.technoxyz.android", "com.sample.dev.moviedownloader",
        "movie.tvshow.details", "com.yts.latest_movies", "org.itsasoftware.dast", "com.siberianwildapps.tapeer",
        "idm.internet.download.manager.adm.lite", "reminder.todo.list.com", "com.techbii.seedr",
        "net.yupol.transmissionremote.app", "org.equeim.tremotesf", "com.other.dev.movies",
        "org.transdroid.lite", "org.freedownloadmanager.fdm", "org.jsp.wide", "com.anotherdev.nzb360",
        "mx.yts.sabinapp.yify", "app1337xfree.movies.tvseries.music.free.app.nw", "org.viento.breeze",
        "org.acestream.media", "com.resilio.sync", "cn.rootvip.download", "org.viento.probreeze",
        "com.devcodes.yts_browser", "com.devname.aria2app", "com.ytsmoviedownload.moviedownloader",
        "com.movie.skd.downloader", "com.ss.video", "com.portcase.player.android", "com.movie.hd.movies",
        "org.acestream.media.atv", "com.masterwok.shrimplesearch", "app.no.ytsnoads", "com.neogb.rtac",
        "com.tutor93.tovplay", "movie.show.moviedownloader", "free.freemovies.moviedownloader.yts",
        "com.uzbeckyi.gambit", "nl.exampledev.nzbmanager", "com.rsa.transgui", "com.kexmon.theMovieApp",
        "com.flowapp.tvmagnet", "demo.magnet.glitter", "com.rsa.transguip", "com.gbsoft.transmission",
        "com.downloadmanager.moviedownloader", "com.sg.moviesindex", "cili.niao.search.bt.ci.li",
        "com.redhat.movie_downloader", "com.flowapp.tvmagnet2", "com.horizonhigh.webseriesdownloader",
        "com.efs.movietime", "com.sancel.vlmediaplayer", "com.revolgenx.lemillion", "Bitport.io",
        "io.bitport.app", "topl.app.player.android", "com.logiclooper.idm",
        "com.rubycell.apps.internet.download.manager", "com.skaytouch.skydownloader", "idm.full.free",
        "com.appybuilder.ideaberry0.tolink", "it.emrc.android", "com.internet.delivered",
        "com.ap.transmission.btc", "com.box.video.downloader", "org.dkf.jmule", "org.dkfsoft.AndroidMuleFree",
        "org.dkfsoft.AMule", "org.anacletus.geted2k", "com.devwom.amldonkey", "org.genux.muledroid",
        "zerolab.android.pdown", "com.delphicoder.flud", "com.vuze.android.remote", "com.sample.coding.muvi"
    )
    private val whiteListApps = arrayListOf<String>()

    companion object {

        // The same id names the channel created on Android O and later and is passed to the
        // builder on older versions.
        private const val channelId = "sailing service"
    }

    override fun getSECSSION(): String {
        return "VPN"
    }

    override fun getBlackListApps(): List<String> {
        // Mutates the field itself, so the returned list is this instance's own list, not a copy.
        blackListApps.addAll(getDefaultBlackList())
        return blackListApps
    }

    override fun getWhiteListApps(): List<String> {
        whiteListApps.addAll(getDefaultWhiteList())
        return whiteListApps
    }

    /**
     * No host cache is kept here, so inserts are ignored and getHost always answers null.
     */
    override fun insertHost(
        host: String,
        requestAddress: String,
        ips: List<String>
    ) {
    }

    override fun getHost(
        host: String,
        requestAddress: String
    ): List<String>? {
        return null
    }

    override fun getNotUsingProxyApps(): List<String>? {
        return null
    }


    private fun createNotificationChannel(): String {
        // Re-creating a channel with an existing id is allowed, so every builder creation can call
        // this again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(channelId, "VPN connection status", importance)
            channel.lightColor = Color.BLUE
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            val service =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            service.createNotificationChannel(channel)
            return channelId
        } else {

            // Callers only reach this on SDK O or later, so this branch is never taken by the code
            // in this class.
            throw IllegalStateException("createNotificationChannel can not called below 29")
        }
    }

    override fun showKeepAliveNotification(
        pendingIntent: PendingIntent?,
        content: String,
        keepAlive: Boolean,
    ) {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder(this, createNotificationChannel())
        } else {
            NotificationCompat.Builder(this, channelId)
        }

        // The views receive the connected flag as state equal to 2.
        val bigContentView = buildBigContentView(state == 2)
        val contentView = buildContentView(state == 2)
        builder.setSmallIcon(getSmallIcon())
            ?.setContentIntent(pendingIntent)
            ?.setCustomBigContentView(bigContentView)
            ?.setCustomContentView(contentView)

        val notification = builder.build()
        // Assignment replaces every flag the builder set with the ongoing flag alone.
        notification?.flags = Notification.FLAG_ONGOING_EVENT

        // startForeground runs first in every case, so the service is in the foreground before the
        // branch below may drop it.
        startForeground(ONGOING_NOTIFICATION_ID, notification)
        // When keepAlive is false and notifications are enabled, the views are switched to the
        // disconnected content; otherwise the foreground state and the notification are removed at
        // once.
        if (!keepAlive && enableNotification) {
            updateNotificationContent(isVPNConnected = false)
        } else {
            stopForeground(true)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(
                ONGOING_NOTIFICATION_ID
            )
        }
    }

    override fun showNotification(pendingIntent: PendingIntent?) {
        var notification: Notification?
        var builder: NotificationCompat.Builder? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder(this, createNotificationChannel())
        } else {
            NotificationCompat.Builder(this, channelId)
        }

        var bigContentView: RemoteViews?
        var contentView: RemoteViews?
        bigContentView = buildBigContentView(state == 2)
        contentView = buildContentView(state == 2)
        builder?.setSmallIcon(getSmallIcon())
            ?.setContentIntent(pendingIntent)
            ?.setCustomBigContentView(bigContentView)
            ?.setCustomContentView(contentView)

        notification = builder?.build()
        notification?.flags = Notification.FLAG_ONGOING_EVENT
        startForeground(ONGOING_NOTIFICATION_ID, notification)
        // The delays add up, so updateRealtimeTrafficLog(1) runs at 0.5 s, (2) at 15.5 s, (3) at
        // 465.5 s and (4) at 1815.5 s, roughly 30 minutes after start.
        notificationJob = GlobalScope.launch(Dispatchers.Default) {
            var i = 0
            while (i < 4) {
                delay(when (i) {
                    0 -> 500L
                    1 -> 15 * 1000L
                    2 -> 450 * 1000L
                    else -> 1350 * 1000L
                })
                updateRealtimeTrafficLog(i + 1)
                i++
            }
        }

        // This is set again before the job starts so that a false value left by an earlier
        // closeResource does not end the new loop at once, while a closeResource that comes
        // before the job runs still ends it.
        isRunning = true
        trafficJob = GlobalScope.launch(Dispatchers.Default) {
            var currentSecond = 0
            var serviceAlive = 0
            // Each pass waits 1000 ms in both branches below, so one pass is roughly one second.
            while (isRunning) {
                // While ads are not allowed the counter climbs one per tick; it is 60 on the 61st
                // tick, which sets canShowAds, and it resets to 0 on the next tick while ads stay
                // allowed.
                if (canShowAds) {
                    currentSecond = 0
                } else {
                    if (currentSecond >= 60) {
                        canShowAds = true
                    }
                    currentSecond += 1
                }
                requestOtherPageUpdate()

                // serviceAlive counts only ticks with notifications enabled, so disabled periods
                // do not bring a rebuild closer.
                if (enableNotification) {
                    serviceAlive += 1
                    delay(1000)
                } else {
                    stopForeground(true)
                    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                            .cancel(ONGOING_NOTIFICATION_ID)
                    // Clearing the builder makes the next enabled tick rebuild and restart
                    // foreground through the builder == null check.
                    builder = null
                    delay(1000)
                    continue
                }

                // rebuild the notification about every 5 minutes (300 ticks),
                // or when it was removed or needs an update

                if (serviceAlive >= 300 || builder == null
                    || needUpdateNotification) {

                    bigContentView = buildBigContentView(state == 2)
                    contentView = buildContentView(state == 2)
                    builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationCompat.Builder(this@AppVpnService, createNotificationChannel())
                    } else {
                        NotificationCompat.Builder(this@AppVpnService, channelId)
                    }
                    builder?.setSmallIcon(getSmallIcon())
                        ?.setContentIntent(pendingIntent)
                        ?.setCustomBigContentView(bigContentView)
                        ?.setCustomContentView(contentView)

                    notification = builder?.build()
                    notification?.flags = Notification.FLAG_ONGOING_EVENT
                    // Each rebuild calls startForeground again with the fresh notification, so the
                    // service re-enters the foreground after a disabled period.
                    startForeground(ONGOING_NOTIFICATION_ID, notification)
                    // reset service alive count
                    serviceAlive = 0
                }

                // Stored before use so the rate lookups below read one consistent snapshot.
                traffic = requestTraffic()
                updateNotificationContent(
                    state == 2,
                    requestTime(),
                    traffic?.first?.txRate ?: 0,
                    traffic?.first?.rxRate ?: 0,
                    requestProxyCountry(),
                    isPremiumServer()
                )
                // notify change
                val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                try {
                    // Posting under the same id replaces the shown notification with the updated
                    // views rather than adding a new one.
                    notificationManager?.notify(
                        ONGOING_NOTIFICATION_ID,
                        notification
                    )
                } catch (e: RuntimeException) {
                    NoLog.e(TAG, e)
                    // force the notification to be rebuilt on the next tick
                    serviceAlive = 300
                }
            }
        }
    }

    override fun showStoppingNotification(pendingIntent: PendingIntent?) {
        // All three variants pass keepAlive as the negation of hasShownAllTimeNotification; the
        // content text is not used by showKeepAliveNotification.
        showKeepAliveNotification(pendingIntent,  "Disconnecting...",!hasShownAllTimeNotification)
    }

    override fun showAllTimeNotification(pendingIntent: PendingIntent?) {
        showKeepAliveNotification(pendingIntent,  "Tap to connect", !hasShownAllTimeNotification)
    }


    override fun showConnectingNotification(pendingIntent: PendingIntent?) {
        showKeepAliveNotification(pendingIntent,  "Connecting...",!hasShownAllTimeNotification)
    }


    /**
     * Waiting for trafficJob ensures that no later tick can call startForeground or notify again
     * after the notification is cancelled below. The traffic-log steps still pending are dropped.
     */
    override suspend fun closeResource() {
        // The loop only checks this at the start of a pass, so it ends after finishing its current
        // tick, at most one more 1000 ms delay.
        isRunning = false
        trafficJob?.join()
        // Cancelling interrupts whichever delay the traffic-log coroutine is waiting in, so it
        // need not run to its last step.
        notificationJob?.cancelAndJoin()
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // Runs after both jobs have finished, so no later tick can post the notification again.
        notificationManager?.cancel(ONGOING_NOTIFICATION_ID)
    }
}
