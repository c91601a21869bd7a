/*
 * Decides whether the app may connect automatically, and counts how often it did so each day. Four
 * remote settings built through configValue (switch, delay, daily maximum, minimum days since
 * install) feed canAutoConnect. That method also reads the static connectAllowed flag and a stored
 * "time#count" string from AppPref. canAutoConnect clears connectAllowed when it answers yes, so
 * callers get at most one yes until setConnectAllowed(true). recordAutoConnect rewrites the stored
 * count.
 */
package app.packages;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.free.vpn.norderel.VpnApplication;

import app.base.BaseAdManager;
import app.log.AppPref;

import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;

import kotlin.reflect.KProperty;
import kotlin.text.StringsKt;

import lib.base.time.DateHelper;

import java.util.List;

public final class AutoConnectConfig extends BaseAdManager {
    public static final KProperty[] properties;
    public static final AutoConnectConfig INSTANCE;
    public static final kotlin.properties.ReadOnlyProperty autoConnectActiveDays;
    public static final kotlin.properties.ReadOnlyProperty autoConnectDelayTime;
    public static final kotlin.properties.ReadOnlyProperty autoConnectMaxTimes;
    public static final kotlin.properties.ReadOnlyProperty autoConnectSwitch;
    /**
     * Static, so every caller shares it. It starts true and is cleared by a positive
     * canAutoConnect.
     */
    public static boolean connectAllowed = true;

    static {
        KProperty[] refs = new KProperty[4];
        PropertyReference1Impl switchRef = new PropertyReference1Impl(AutoConnectConfig.class, "autoConnectSwitch", "getAutoConnectSwitch()Z", 0);
        Reflection.property1(switchRef);
        refs[0] = switchRef;
        PropertyReference1Impl delayTimeRef = new PropertyReference1Impl(AutoConnectConfig.class, "autoConnectDelayTime", "getAutoConnectDelayTime()I", 0);
        Reflection.property1(delayTimeRef);
        refs[1] = delayTimeRef;
        PropertyReference1Impl maxTimesRef = new PropertyReference1Impl(AutoConnectConfig.class, "autoConnectMaxTimes", "getAutoConnectMaxTimes()I", 0);
        Reflection.property1(maxTimesRef);
        refs[2] = maxTimesRef;
        PropertyReference1Impl activeDaysRef = new PropertyReference1Impl(AutoConnectConfig.class, "autoConnectActiveDays", "getAutoConnectActiveDays()I", 0);
        Reflection.property1(activeDaysRef);
        refs[3] = activeDaysRef;
        properties = refs;
        AutoConnectConfig autoConnectConfig = new AutoConnectConfig();
        INSTANCE = autoConnectConfig;
        autoConnectSwitch = autoConnectConfig.configValue("auto_connect_switch", true);
        autoConnectDelayTime = INSTANCE.configValue("auto_connect_delay_time", 3000);
        autoConnectMaxTimes = INSTANCE.configValue("auto_connect_max_times", 1);
        autoConnectActiveDays = INSTANCE.configValue("auto_connect_active_days", 1);
    }

    public AutoConnectConfig() {
        super("fun_auto_connect", null, 2, null);
    }

    public final void setConnectAllowed(boolean allowed) {
        connectAllowed = allowed;
    }

    public final boolean canAutoConnect() {
        try {
            // Stops here if the maximum is zero or less, the switch is off, or the flag is
            // cleared.
            if (getAutoConnectMaxTimes() <= 0 || !getAutoConnectSwitch() || !connectAllowed) {
                return false;
            }
            if (getAutoConnectActiveDays() > 0) {
                PackageInfo packageInfo = null;
                PackageManager packageManager = VpnApplication.Companion.getInstance().getPackageManager();
                if (packageManager != null) {
                    packageInfo = packageManager.getPackageInfo("com.free.fast.swift.vpn.status", 0);
                }
                // Install age in days, as a float. Example: with active days 1 and an install 12
                // hours ago, 0.5 < 1 gives false. With no PackageManager the install time counts
                // as 0 and the check passes. A failed package lookup is rethrown through
                // sneakyThrow.
                if (((float) (System.currentTimeMillis() - (packageInfo != null ? packageInfo.firstInstallTime : 0))) / ((float) 86400000) < ((float) getAutoConnectActiveDays())) {
                    return false;
                }
            }
            // Stored as "<last time>#<count of today>"
            List parts = StringsKt.split(AppPref.INSTANCE.getAutoConnectCount(), new String[]{"#"}, false, 0);
            // A stored value without '#', or with non-numeric parts, throws here and is rethrown.
            long lastTime = Long.parseLong((String) parts.get(0));
            int count = Integer.parseInt((String) parts.get(1));
            // Example: stored "t#1", with t today and a maximum of 1, gives false. The same value
            // from yesterday gives true, because that count belongs to another day.
            if (!DateHelper.isToday(lastTime) || count < getAutoConnectMaxTimes()) {
                // Cleared so that a repeat call answers false until setConnectAllowed(true).
                connectAllowed = false;
                return true;
            }
            return false;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public final void recordAutoConnect() {
        List parts = StringsKt.split(AppPref.INSTANCE.getAutoConnectCount(), new String[]{"#"}, false, 0);
        long lastTime = Long.parseLong((String) parts.get(0));
        int count = 1;
        // A new day restarts the count at 1; otherwise the stored count grows by one. Example:
        // "t#2" with t today becomes "now#3".
        if (DateHelper.isToday(lastTime)) {
            count = 1 + Integer.parseInt((String) parts.get(1));
        }
        // The stored time is always replaced with the current time, so the next day check measures
        // from the latest auto connect.
        AppPref.INSTANCE.setAutoConnectCount(System.currentTimeMillis() + "#" + count);
    }

    public final boolean getAutoConnectSwitch() {
        return ((Boolean) autoConnectSwitch.getValue(this, properties[0])).booleanValue();
    }

    public final int getAutoConnectDelayTime() {
        return ((Number) autoConnectDelayTime.getValue(this, properties[1])).intValue();
    }

    public final int getAutoConnectMaxTimes() {
        return ((Number) autoConnectMaxTimes.getValue(this, properties[2])).intValue();
    }

    public final int getAutoConnectActiveDays() {
        return ((Number) autoConnectActiveDays.getValue(this, properties[3])).intValue();
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is erased, the cast is unchecked and the original throwable is thrown
        // unchanged. The RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
