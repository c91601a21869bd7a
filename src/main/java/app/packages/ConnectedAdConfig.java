package app.packages;

import app.config.BaseRemoteConfig;

import h.a0.d.s;
import h.a0.d.z;

import kotlin.reflect.KProperty;

import lib.base.params.CommonParams;

public final class ConnectedAdConfig extends BaseRemoteConfig {
    public static final KProperty[] properties;
    public static boolean connectedAdShowing;
    public static final ConnectedAdConfig INSTANCE;
    public static final h.c0.a connectedAdDestroyIfClicked;
    public static final h.c0.a connectedAdDialogShowingTime;
    public static final h.c0.a connectedAdShowingDialogSwitch;

    static {
        KProperty[] refs = new KProperty[3];
        s switchRef = new s(ConnectedAdConfig.class, "connectedAdShowingDialogSwitch", "getConnectedAdShowingDialogSwitch()I", 0);
        z.a(switchRef);
        refs[0] = switchRef;
        s showingTimeRef = new s(ConnectedAdConfig.class, "connectedAdDialogShowingTime", "getConnectedAdDialogShowingTime()I", 0);
        z.a(showingTimeRef);
        refs[1] = showingTimeRef;
        s destroyIfClickedRef = new s(ConnectedAdConfig.class, "connectedAdDestroyIfClicked", "getConnectedAdDestroyIfClicked()I", 0);
        z.a(destroyIfClickedRef);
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
            if (destroyIfClicked != -1) {
                connectedAdShowing = destroyIfClicked == 1;
                return;
            }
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
        connectedAdShowing = false;
    }

    public final boolean getConnectedAdShowing() {
        return connectedAdShowing;
    }

    public final int getConnectedAdShowingDialogSwitch() {
        return ((Number) connectedAdShowingDialogSwitch.a(this, properties[0])).intValue();
    }

    public final int getConnectedAdDialogShowingTime() {
        return ((Number) connectedAdDialogShowingTime.a(this, properties[1])).intValue();
    }

    public final int getConnectedAdDestroyIfClicked() {
        return ((Number) connectedAdDestroyIfClicked.a(this, properties[2])).intValue();
    }
}
