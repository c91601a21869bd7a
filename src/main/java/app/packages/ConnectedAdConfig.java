/*
 * Sets a shared static connectedAdShowing flag from one remote setting or, when that setting is
 * -1, from a bucket number in the common params. Three int settings come from configValue under
 * the fun_adctr_ctrl group. setConnectedAdShowing computes the flag and getConnectedAdShowing
 * returns it. The flag keeps its value until setConnectedAdShowing runs again.
 */
package app.packages;

import app.base.BaseAdManager;

import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;

import kotlin.reflect.KProperty;

import lib.base.params.CommonParams;

public final class ConnectedAdConfig extends BaseAdManager {
    public static final KProperty[] properties;
    /**
     * Static, so every reader sees the last value set by setConnectedAdShowing. It is false until
     * that method first runs.
     */
    public static boolean connectedAdShowing;
    public static final ConnectedAdConfig INSTANCE;
    public static final kotlin.properties.ReadOnlyProperty connectedAdDestroyIfClicked;
    public static final kotlin.properties.ReadOnlyProperty connectedAdDialogShowingTime;
    public static final kotlin.properties.ReadOnlyProperty connectedAdShowingDialogSwitch;

    static {
        KProperty[] refs = new KProperty[3];
        PropertyReference1Impl switchRef = new PropertyReference1Impl(ConnectedAdConfig.class, "connectedAdShowingDialogSwitch", "getConnectedAdShowingDialogSwitch()I", 0);
        Reflection.property1(switchRef);
        refs[0] = switchRef;
        PropertyReference1Impl showingTimeRef = new PropertyReference1Impl(ConnectedAdConfig.class, "connectedAdDialogShowingTime", "getConnectedAdDialogShowingTime()I", 0);
        Reflection.property1(showingTimeRef);
        refs[1] = showingTimeRef;
        PropertyReference1Impl destroyIfClickedRef = new PropertyReference1Impl(ConnectedAdConfig.class, "connectedAdDestroyIfClicked", "getConnectedAdDestroyIfClicked()I", 0);
        Reflection.property1(destroyIfClickedRef);
        refs[2] = destroyIfClickedRef;
        properties = refs;
        ConnectedAdConfig connectedAdConfig = new ConnectedAdConfig();
        INSTANCE = connectedAdConfig;
        connectedAdShowingDialogSwitch = connectedAdConfig.configValue("connected_ad_showing_dialog_switch", -1);
        connectedAdDialogShowingTime = INSTANCE.configValue("connected_ad_dialog_showing_time", 1000);
        connectedAdDestroyIfClicked = INSTANCE.configValue("connected_ad_destroy_if_clicked", -1);
    }

    public ConnectedAdConfig() {
        super("fun_adctr_ctrl", null, 2, null);
    }

    public final void setConnectedAdShowing(boolean enabled) {
        if (enabled) {
            int destroyIfClicked = getConnectedAdDestroyIfClicked();
            // -1 means there is no remote choice. Any other value decides on its own: 1 turns the
            // flag on, while 0, 2 or anything else turns it off.
            if (destroyIfClicked != -1) {
                connectedAdShowing = destroyIfClicked == 1;
                return;
            }
            // The bucket arrives as a string. A missing or non-numeric value counts as 0, which
            // falls in the first range and turns the flag on.
            String bucketStr = (String) CommonParams.getParams().get("bucket");
            int bucket;
            if (bucketStr != null) {
                try {
                    bucket = Integer.parseInt(bucketStr);
                } catch (Exception e) {
                    bucket = 0;
                }
            } else {
                bucket = 0;
            }
            // Without a remote value, buckets 0-24 and 75-99 get the dialog
            connectedAdShowing = (bucket >= 0 && 24 >= bucket) || (75 <= bucket && 99 >= bucket);
            return;
        }
        // Passing false always clears the flag, whatever the remote setting says.
        connectedAdShowing = false;
    }

    public final boolean getConnectedAdShowing() {
        return connectedAdShowing;
    }

    public final int getConnectedAdShowingDialogSwitch() {
        return ((Number) connectedAdShowingDialogSwitch.getValue(this, properties[0])).intValue();
    }

    public final int getConnectedAdDialogShowingTime() {
        return ((Number) connectedAdDialogShowingTime.getValue(this, properties[1])).intValue();
    }

    public final int getConnectedAdDestroyIfClicked() {
        return ((Number) connectedAdDestroyIfClicked.getValue(this, properties[2])).intValue();
    }
}
