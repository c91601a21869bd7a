/*
 * Receives the Play install-referrer broadcast, passes the referrer extra to InstallInfoManager
 * and reports it as a get_gp_refere statistics event.
 */
package com.norderel.feature.channel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.sdk.kit.stats.api.TrackEvent;
import app.sdk.kit.stats.proxy.StatisticsProxy;
import common.core.service.install.manager.InstallInfoManager;
import common.core.support.log.core.Logger;

public class GpReferrerBroadcastReceiver extends BroadcastReceiver {

    public static String TAG = "GpReferrerBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {


        Logger.log(TAG, "Received Google play install event >>>>>>");
        // Starts empty so the event is still sent when the intent has no extras. A bundle without
        // a referrer entry yields null instead.
        String referrer = "";
        Bundle extras = intent.getExtras();
        if(extras != null){
            referrer = extras.getString("referrer");
            Logger.log(TAG, "Received referrer is = " + referrer);
            InstallInfoManager.getInstance().handleReferrer(referrer);
        }
        TrackEvent trackEvent = StatisticsProxy.getReporter("get_gp_refere");
        trackEvent.put("referer", referrer);
        trackEvent.send();


    }
}
