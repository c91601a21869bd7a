package app.packages;

import app.config.BaseRemoteConfig;

import h.a0.d.s;
import h.a0.d.z;

import kotlin.reflect.KProperty;

public final class AppBaseConfig extends BaseRemoteConfig {
    public static final KProperty[] properties;
    public static final AppBaseConfig INSTANCE;
    public static final h.c0.a checkUpdateCD;
    public static final h.c0.a clickGuideDelayTime;
    public static final h.c0.a connectedNativeAdStyle;
    public static final h.c0.a desktopBadgerType;
    public static final h.c0.a networkAlertCD;
    public static final h.c0.a networkAlertHoldTime;
    public static final h.c0.a networkAlertMaxCount;
    public static final h.c0.a refreshConnectedNativeAdCD;
    public static final h.c0.a showGuideEnterAppTimes;
    public static final h.c0.a splashPageBackToHomeTime;
    public static final h.c0.a splashPageTime;

    static {
        KProperty[] refs = new KProperty[11];
        s splashPageTimeRef = new s(AppBaseConfig.class, "splashPageTime", "getSplashPageTime()I", 0);
        z.a(splashPageTimeRef);
        refs[0] = splashPageTimeRef;
        s splashPageBackToHomeTimeRef = new s(AppBaseConfig.class, "splashPageBackToHomeTime", "getSplashPageBackToHomeTime()I", 0);
        z.a(splashPageBackToHomeTimeRef);
        refs[1] = splashPageBackToHomeTimeRef;
        s checkUpdateCDRef = new s(AppBaseConfig.class, "checkUpdateCD", "getCheckUpdateCD()I", 0);
        z.a(checkUpdateCDRef);
        refs[2] = checkUpdateCDRef;
        s refreshConnectedNativeAdCDRef = new s(AppBaseConfig.class, "refreshConnectedNativeAdCD", "getRefreshConnectedNativeAdCD()I", 0);
        z.a(refreshConnectedNativeAdCDRef);
        refs[3] = refreshConnectedNativeAdCDRef;
        s clickGuideDelayTimeRef = new s(AppBaseConfig.class, "showClickGuideGuideDelayTime", "getShowClickGuideGuideDelayTime()I", 0);
        z.a(clickGuideDelayTimeRef);
        refs[4] = clickGuideDelayTimeRef;
        s showGuideEnterAppTimesRef = new s(AppBaseConfig.class, "showGuideEnterAppTimes", "getShowGuideEnterAppTimes()I", 0);
        z.a(showGuideEnterAppTimesRef);
        refs[5] = showGuideEnterAppTimesRef;
        s connectedNativeAdStyleRef = new s(AppBaseConfig.class, "connectedNativeAdStyle", "getConnectedNativeAdStyle()I", 0);
        z.a(connectedNativeAdStyleRef);
        refs[6] = connectedNativeAdStyleRef;
        s desktopBadgerTypeRef = new s(AppBaseConfig.class, "desktopBadgerType", "getDesktopBadgerType()Ljava/lang/String;", 0);
        z.a(desktopBadgerTypeRef);
        refs[7] = desktopBadgerTypeRef;
        s networkAlertCDRef = new s(AppBaseConfig.class, "networkAlertCD", "getNetworkAlertCD()I", 0);
        z.a(networkAlertCDRef);
        refs[8] = networkAlertCDRef;
        s networkAlertMaxCountRef = new s(AppBaseConfig.class, "networkAlertMaxCount", "getNetworkAlertMaxCount()I", 0);
        z.a(networkAlertMaxCountRef);
        refs[9] = networkAlertMaxCountRef;
        s networkAlertHoldTimeRef = new s(AppBaseConfig.class, "networkAlertHoldTime", "getNetworkAlertHoldTime()I", 0);
        z.a(networkAlertHoldTimeRef);
        refs[10] = networkAlertHoldTimeRef;
        properties = refs;
        AppBaseConfig appBaseConfig = new AppBaseConfig();
        INSTANCE = appBaseConfig;
        splashPageTime = appBaseConfig.configValue("splash_page_time", 2000);
        splashPageBackToHomeTime = INSTANCE.configValue("splash_page_back_to_home_time", 2000);
        checkUpdateCD = INSTANCE.configValue("check_update_cd", 30);
        refreshConnectedNativeAdCD = INSTANCE.configValue("refresh_connected_native_ad_cd", 20);
        clickGuideDelayTime = INSTANCE.configValue("click_guide_delay_time", 2);
        showGuideEnterAppTimes = INSTANCE.configValue("show_wheel_guide_enter_app_times", 2);
        connectedNativeAdStyle = INSTANCE.configValue("connected_native_ad_style", -1);
        desktopBadgerType = INSTANCE.configValue("desktop_badger_type", "none");
        networkAlertCD = INSTANCE.configValue("network_alert_cd", 20);
        networkAlertMaxCount = INSTANCE.configValue("network_alert_max_count", 2);
        networkAlertHoldTime = INSTANCE.configValue("network_alert_hold_time", 500);
    }

    public AppBaseConfig() {
        super("fun_app_base", null, 2, null);
    }

    public final int getSplashPageTime() {
        return ((Number) splashPageTime.a(this, properties[0])).intValue();
    }

    public final int getSplashPageBackToHomeTime() {
        return ((Number) splashPageBackToHomeTime.a(this, properties[1])).intValue();
    }

    public final int getCheckUpdateCD() {
        return ((Number) checkUpdateCD.a(this, properties[2])).intValue();
    }

    public final int getRefreshConnectedNativeAdCD() {
        return ((Number) refreshConnectedNativeAdCD.a(this, properties[3])).intValue();
    }

    public final int getClickGuideDelayTime() {
        return ((Number) clickGuideDelayTime.a(this, properties[4])).intValue();
    }

    public final int getShowGuideEnterAppTimes() {
        return ((Number) showGuideEnterAppTimes.a(this, properties[5])).intValue();
    }

    public final int getConnectedNativeAdStyle() {
        return ((Number) connectedNativeAdStyle.a(this, properties[6])).intValue();
    }

    public final String getDesktopBadgerType() {
        return (String) desktopBadgerType.a(this, properties[7]);
    }

    public final int getNetworkAlertCD() {
        return ((Number) networkAlertCD.a(this, properties[8])).intValue();
    }

    public final int getNetworkAlertMaxCount() {
        return ((Number) networkAlertMaxCount.a(this, properties[9])).intValue();
    }

    public final int getNetworkAlertHoldTime() {
        return ((Number) networkAlertHoldTime.a(this, properties[10])).intValue();
    }
}
