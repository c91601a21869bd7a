package app.packages;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.free.vpn.shoora.VpnApplication;

import app.config.BaseRemoteConfig;
import app.log.AppPref;

import h.a0.d.s;
import h.a0.d.z;

import kotlin.reflect.KProperty;
import kotlin.text.StringsKt;

import lib.base.time.DateHelper;

import java.util.List;

public final class AutoConnectConfig extends BaseRemoteConfig {
    public static final KProperty[] properties;
    public static final AutoConnectConfig INSTANCE;
    public static final h.c0.a autoConnectActiveDays;
    public static final h.c0.a autoConnectDelayTime;
    public static final h.c0.a autoConnectMaxTimes;
    public static final h.c0.a autoConnectSwitch;
    public static boolean connectAllowed = true;

    static {
        KProperty[] refs = new KProperty[4];
        s switchRef = new s(AutoConnectConfig.class, "autoConnectSwitch", "getAutoConnectSwitch()Z", 0);
        z.a(switchRef);
        refs[0] = switchRef;
        s delayTimeRef = new s(AutoConnectConfig.class, "autoConnectDelayTime", "getAutoConnectDelayTime()I", 0);
        z.a(delayTimeRef);
        refs[1] = delayTimeRef;
        s maxTimesRef = new s(AutoConnectConfig.class, "autoConnectMaxTimes", "getAutoConnectMaxTimes()I", 0);
        z.a(maxTimesRef);
        refs[2] = maxTimesRef;
        s activeDaysRef = new s(AutoConnectConfig.class, "autoConnectActiveDays", "getAutoConnectActiveDays()I", 0);
        z.a(activeDaysRef);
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
            if (getAutoConnectMaxTimes() <= 0 || !getAutoConnectSwitch() || !connectAllowed) {
                return false;
            }
            if (getAutoConnectActiveDays() > 0) {
                PackageInfo packageInfo = null;
                PackageManager packageManager = VpnApplication.Companion.getInstance().getPackageManager();
                if (packageManager != null) {
                    packageInfo = packageManager.getPackageInfo("com.free.fast.swift.vpn.status", 0);
                }
                if (((float) (System.currentTimeMillis() - (packageInfo != null ? packageInfo.firstInstallTime : 0))) / ((float) 86400000) < ((float) getAutoConnectActiveDays())) {
                    return false;
                }
            }
            // Stored as "<last time>#<count of today>"
            List parts = StringsKt.split(AppPref.INSTANCE.getAutoConnectCount(), new String[]{"#"}, false, 0);
            long lastTime = Long.parseLong((String) parts.get(0));
            int count = Integer.parseInt((String) parts.get(1));
            if (!DateHelper.isToday(lastTime, 0L, 1, null) || count < getAutoConnectMaxTimes()) {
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
        if (DateHelper.isToday(lastTime, 0L, 1, null)) {
            count = 1 + Integer.parseInt((String) parts.get(1));
        }
        AppPref.INSTANCE.setAutoConnectCount(System.currentTimeMillis() + "#" + count);
    }

    public final boolean getAutoConnectSwitch() {
        return ((Boolean) autoConnectSwitch.a(this, properties[0])).booleanValue();
    }

    public final int getAutoConnectDelayTime() {
        return ((Number) autoConnectDelayTime.a(this, properties[1])).intValue();
    }

    public final int getAutoConnectMaxTimes() {
        return ((Number) autoConnectMaxTimes.a(this, properties[2])).intValue();
    }

    public final int getAutoConnectActiveDays() {
        return ((Number) autoConnectActiveDays.a(this, properties[3])).intValue();
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
