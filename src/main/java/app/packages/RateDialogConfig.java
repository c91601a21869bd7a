/*
 * Decides whether the rate dialog may be shown, using two remote settings and values kept in
 * AppPref. shouldShowRateDialog checks, in order: a stored star rating, isNewUser, whether a
 * dialog was already shown today, and the time since the last launch. It logs the reason for each
 * early no. Logging is delegated to the Logger interface's default implementations under the tag
 * rate-dialog.
 */
package app.packages;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.base.BaseAdManager;
import app.log2.Logger;
import app.log.AppPref;
import app.log.TimeHelper;

import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;

import kotlin.reflect.KProperty;

public final class RateDialogConfig extends BaseAdManager implements Logger {
    public static final KProperty[] properties;
    public static final RateDialogConfig INSTANCE;
    public static final kotlin.properties.ReadOnlyProperty launchInterval;
    public static final kotlin.properties.ReadOnlyProperty newUseDay;

    static {
        KProperty[] refs = new KProperty[2];
        PropertyReference1Impl newUseDayRef = new PropertyReference1Impl(RateDialogConfig.class, "newUseDay", "getNewUseDay()I", 0);
        Reflection.property1(newUseDayRef);
        refs[0] = newUseDayRef;
        PropertyReference1Impl launchIntervalRef = new PropertyReference1Impl(RateDialogConfig.class, "launchInterval", "getLaunchInterval()I", 0);
        Reflection.property1(launchIntervalRef);
        refs[1] = launchIntervalRef;
        properties = refs;
        RateDialogConfig rateDialogConfig = new RateDialogConfig();
        INSTANCE = rateDialogConfig;
        newUseDay = rateDialogConfig.configValue("new_user_day", 1);
        launchInterval = INSTANCE.configValue("launch_interval_time", 30);
    }

    public RateDialogConfig() {
        super("fun_rate_dialog", null, 2, null);
    }

    @Override
    public String getTAG() {
        return "rate-dialog";
    }

    public final boolean shouldShowRateDialog(Context context) {
        boolean shouldShow = false;
        // The cheapest checks come first, and a star rating ends the decision before the package
        // lookup in isNewUser runs.
        if (AppPref.INSTANCE.getHasRateDialogStar()) {
            logRateEvent("has star rate");
            return false;
        } else if (isNewUser(context)) {
            logRateEvent("is new user");
            return false;
        } else {
            long currentTimeMillis = System.currentTimeMillis();
            if (TimeHelper.isSameDay(currentTimeMillis, AppPref.INSTANCE.getLastShowRateDialogTime())) {
                logRateEvent("has show this day");
                return false;
            } else if (currentTimeMillis - AppPref.INSTANCE.getLastLaunchTime() > ((long) getLaunchInterval()) * 60000) {
                shouldShow = true;
            }
            // Nothing is stored here, so repeated calls give the same answer until the AppPref
            // values change.
            return shouldShow;
        }
    }

    public final boolean isNewUser(Context context) {
        boolean newUser = false;
        try {
            PackageInfo packageInfo = null;
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                packageInfo = packageManager.getPackageInfo("com.free.fast.swift.vpn.status", 0);
            }
            // Install age is compared in milliseconds. Example: with new_user_day 1 and an install
            // 10 hours ago, the user counts as new. With no PackageManager the install time counts
            // as 0, so the user is not new.
            if (System.currentTimeMillis() - (packageInfo != null ? packageInfo.firstInstallTime : 0) < ((long) getNewUseDay()) * 86400000) {
                newUser = true;
            }
            return newUser;
        } catch (Throwable throwable) {
            log("isNewUser error", throwable, false);
            return false;
        }
    }

    public final int getNewUseDay() {
        return ((Number) newUseDay.getValue(this, properties[0])).intValue();
    }

    public final int getLaunchInterval() {
        return ((Number) launchInterval.getValue(this, properties[1])).intValue();
    }

    @Override
    public void logException(Throwable exception) {
        Logger.DefaultImpls.logException(this, exception);
    }

    @Override
    public void log(String text, Throwable exception, boolean report) {
        Logger.DefaultImpls.log(this, text, exception, report);
    }

    public void logRateEvent(String text) {
        Logger.DefaultImpls.logRateEvent(this, text);
    }
}
