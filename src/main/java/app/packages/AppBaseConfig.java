/*
 * Holds eleven remotely configurable app settings as a singleton built on BaseAdManager. The
 * static block first fills the properties array with one property reference per setting. It then
 * creates INSTANCE and asks it for one delegate per setting through configValue, passing a string
 * key and a literal of the getter's type. Each getter reads its delegate with getValue, passing
 * this instance and the matching property reference, and casts the result to int or String.
 */
package app.packages;

import app.base.BaseAdManager;

import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;

import kotlin.reflect.KProperty;

public final class AppBaseConfig extends BaseAdManager {
    /**
     * Each getter reads this array at a fixed index. If entries in the static block are added or
     * reordered, every index must still line up with its getter.
     */
    public static final KProperty[] properties;
    /**
     * The only instance, created in the static block. Every delegate below is obtained from it, so
     * it must be assigned before the first configValue call.
     */
    public static final AppBaseConfig INSTANCE;
    public static final kotlin.properties.ReadOnlyProperty checkUpdateCD;
    public static final kotlin.properties.ReadOnlyProperty clickGuideDelayTime;
    public static final kotlin.properties.ReadOnlyProperty connectedNativeAdStyle;
    public static final kotlin.properties.ReadOnlyProperty desktopBadgerType;
    public static final kotlin.properties.ReadOnlyProperty networkAlertCD;
    public static final kotlin.properties.ReadOnlyProperty networkAlertHoldTime;
    public static final kotlin.properties.ReadOnlyProperty networkAlertMaxCount;
    public static final kotlin.properties.ReadOnlyProperty refreshConnectedNativeAdCD;
    public static final kotlin.properties.ReadOnlyProperty showGuideEnterAppTimes;
    public static final kotlin.properties.ReadOnlyProperty splashPageBackToHomeTime;
    public static final kotlin.properties.ReadOnlyProperty splashPageTime;

    static {
        // The size must equal the number of references stored below. Index 10 is the last slot
        // written.
        KProperty[] refs = new KProperty[11];
        PropertyReference1Impl splashPageTimeRef = new PropertyReference1Impl(AppBaseConfig.class, "splashPageTime", "getSplashPageTime()I", 0);
        // The value returned by Reflection.property1 is discarded. The reference object itself is
        // what goes into the array.
        Reflection.property1(splashPageTimeRef);
        refs[0] = splashPageTimeRef;
        PropertyReference1Impl splashPageBackToHomeTimeRef = new PropertyReference1Impl(AppBaseConfig.class, "splashPageBackToHomeTime", "getSplashPageBackToHomeTime()I", 0);
        Reflection.property1(splashPageBackToHomeTimeRef);
        refs[1] = splashPageBackToHomeTimeRef;
        PropertyReference1Impl checkUpdateCDRef = new PropertyReference1Impl(AppBaseConfig.class, "checkUpdateCD", "getCheckUpdateCD()I", 0);
        Reflection.property1(checkUpdateCDRef);
        refs[2] = checkUpdateCDRef;
        PropertyReference1Impl refreshConnectedNativeAdCDRef = new PropertyReference1Impl(AppBaseConfig.class, "refreshConnectedNativeAdCD", "getRefreshConnectedNativeAdCD()I", 0);
        Reflection.property1(refreshConnectedNativeAdCDRef);
        refs[3] = refreshConnectedNativeAdCDRef;
        PropertyReference1Impl clickGuideDelayTimeRef = new PropertyReference1Impl(AppBaseConfig.class, "showClickGuideGuideDelayTime", "getShowClickGuideGuideDelayTime()I", 0);
        Reflection.property1(clickGuideDelayTimeRef);
        refs[4] = clickGuideDelayTimeRef;
        PropertyReference1Impl showGuideEnterAppTimesRef = new PropertyReference1Impl(AppBaseConfig.class, "showGuideEnterAppTimes", "getShowGuideEnterAppTimes()I", 0);
        Reflection.property1(showGuideEnterAppTimesRef);
        refs[5] = showGuideEnterAppTimesRef;
        PropertyReference1Impl connectedNativeAdStyleRef = new PropertyReference1Impl(AppBaseConfig.class, "connectedNativeAdStyle", "getConnectedNativeAdStyle()I", 0);
        Reflection.property1(connectedNativeAdStyleRef);
        refs[6] = connectedNativeAdStyleRef;
        PropertyReference1Impl desktopBadgerTypeRef = new PropertyReference1Impl(AppBaseConfig.class, "desktopBadgerType", "getDesktopBadgerType()Ljava/lang/String;", 0);
        Reflection.property1(desktopBadgerTypeRef);
        refs[7] = desktopBadgerTypeRef;
        PropertyReference1Impl networkAlertCDRef = new PropertyReference1Impl(AppBaseConfig.class, "networkAlertCD", "getNetworkAlertCD()I", 0);
        Reflection.property1(networkAlertCDRef);
        refs[8] = networkAlertCDRef;
        PropertyReference1Impl networkAlertMaxCountRef = new PropertyReference1Impl(AppBaseConfig.class, "networkAlertMaxCount", "getNetworkAlertMaxCount()I", 0);
        Reflection.property1(networkAlertMaxCountRef);
        refs[9] = networkAlertMaxCountRef;
        PropertyReference1Impl networkAlertHoldTimeRef = new PropertyReference1Impl(AppBaseConfig.class, "networkAlertHoldTime", "getNetworkAlertHoldTime()I", 0);
        Reflection.property1(networkAlertHoldTimeRef);
        refs[10] = networkAlertHoldTimeRef;
        // This is set before any delegate exists, so no getter can index a null array.
        properties = refs;
        AppBaseConfig appBaseConfig = new AppBaseConfig();
        INSTANCE = appBaseConfig;
        // The first delegate is requested on the local appBaseConfig and the rest on INSTANCE.
        // Both name the same object.
        splashPageTime = appBaseConfig.configValue("splash_page_time", 2000);
        splashPageBackToHomeTime = INSTANCE.configValue("splash_page_back_to_home_time", 2000);
        checkUpdateCD = INSTANCE.configValue("check_update_cd", 30);
        refreshConnectedNativeAdCD = INSTANCE.configValue("refresh_connected_native_ad_cd", 20);
        clickGuideDelayTime = INSTANCE.configValue("click_guide_delay_time", 2);
        showGuideEnterAppTimes = INSTANCE.configValue("show_wheel_guide_enter_app_times", 2);
        connectedNativeAdStyle = INSTANCE.configValue("connected_native_ad_style", -1);
        // This delegate is the only one built from a String literal, which is why its getter casts
        // to String rather than Number.
        desktopBadgerType = INSTANCE.configValue("desktop_badger_type", "none");
        networkAlertCD = INSTANCE.configValue("network_alert_cd", 20);
        networkAlertMaxCount = INSTANCE.configValue("network_alert_max_count", 2);
        networkAlertHoldTime = INSTANCE.configValue("network_alert_hold_time", 500);
    }

    public AppBaseConfig() {
        // Passes the group string fun_app_base to BaseAdManager, with the remaining arguments
        // fixed.
        super("fun_app_base", null, 2, null);
    }

    public final int getSplashPageTime() {
        // Casting to Number before intValue accepts any boxed numeric type the delegate returns,
        // such as Integer or Long, and truncates it to int. Every int getter below works the same
        // way.
        return ((Number) splashPageTime.getValue(this, properties[0])).intValue();
    }

    public final int getSplashPageBackToHomeTime() {
        return ((Number) splashPageBackToHomeTime.getValue(this, properties[1])).intValue();
    }

    public final int getCheckUpdateCD() {
        return ((Number) checkUpdateCD.getValue(this, properties[2])).intValue();
    }

    public final int getRefreshConnectedNativeAdCD() {
        return ((Number) refreshConnectedNativeAdCD.getValue(this, properties[3])).intValue();
    }

    public final int getClickGuideDelayTime() {
        return ((Number) clickGuideDelayTime.getValue(this, properties[4])).intValue();
    }

    public final int getShowGuideEnterAppTimes() {
        return ((Number) showGuideEnterAppTimes.getValue(this, properties[5])).intValue();
    }

    public final int getConnectedNativeAdStyle() {
        return ((Number) connectedNativeAdStyle.getValue(this, properties[6])).intValue();
    }

    public final String getDesktopBadgerType() {
        // A plain cast. A non-String value here would throw ClassCastException.
        return (String) desktopBadgerType.getValue(this, properties[7]);
    }

    public final int getNetworkAlertCD() {
        return ((Number) networkAlertCD.getValue(this, properties[8])).intValue();
    }

    public final int getNetworkAlertMaxCount() {
        return ((Number) networkAlertMaxCount.getValue(this, properties[9])).intValue();
    }

    public final int getNetworkAlertHoldTime() {
        return ((Number) networkAlertHoldTime.getValue(this, properties[10])).intValue();
    }
}
