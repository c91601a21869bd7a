package app.analytics.events;

import app.common.StatisticsLogger;
import app.log2.VpnManager;
import com.free.vpn.shoora.VpnApplication;
import sdk.stats.TrackEvent;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;

/**
 * sdk事件记录类
 *
 */
public final class SdkEventLogger {

    @NotNull
    public static final SdkEventLogger INSTANCE = new SdkEventLogger();

    /**
     * sdk 相关事件上报
     *
     * @param act          事件标志
     * @param attributions 事件属性
     */
    public final void trackSdkEvent(@NotNull String act, @NotNull Pair<String, String>... attributions) {
        // All SDK events share the "analytics" event name and are told apart only by the act key.
        TrackEvent logger = StatisticsLogger.getReporter("analytics");
        logger.put("act", act);
        // Foreground state and SDK version are read at call time, not cached, so each event
        // reflects the moment it was logged.
        logger.put("isForeground", String.valueOf(VpnApplication.Companion.getInstance().isForeGround()));
        logger.put("vpn_sdk_version", String.valueOf(VpnManager.INSTANCE.getVersionCode()));
        // Caller pairs are put after the fixed keys, so a pair reusing "act" or "isForeground"
        // reaches put second.
        for (Pair<String, String> attr : attributions) {
            logger.put(attr.getFirst(), attr.getSecond());
        }
        logger.send();
    }

}
