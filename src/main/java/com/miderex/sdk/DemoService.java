/*
 * Fills in the abstract hooks of AppVpnService with fixed results: an empty preload domain list,
 * icon id 0, and an update method that does nothing. The black list, white list and configure
 * intent accessors throw NotImplementedError, so any caller of those fails at runtime.
 */
package com.miderex.sdk;

import android.app.PendingIntent;
import android.widget.RemoteViews;

import kotlin.NotImplementedError;
import kotlin.collections.CollectionsKt;

import java.util.List;

public final class DemoService extends AppVpnService {

    @Override
    public List<String> getPreloadAdsDomain() {
        return CollectionsKt.arrayListOf();
    }

    @Override
    public List<String> getDefaultBlackList() {
        throw new NotImplementedError("An operation is not implemented: " + "Not yet implemented");
    }

    @Override
    public List<String> getDefaultWhiteList() {
        throw new NotImplementedError("An operation is not implemented: " + "Not yet implemented");
    }

    @Override
    public PendingIntent getConfigureIntent() {
        throw new NotImplementedError("An operation is not implemented: " + "not implemented");
    }

    @Override
    public int getSmallIcon() {
        return 0;
    }

    @Override
    public RemoteViews buildBigContentView(boolean isMaxLevel) {
        // The RemoteViews constructor takes a package name and a layout resource id; both views
        // here use the fixed string "hhh" and id 0.
        return new RemoteViews("hhh", 0);
    }

    @Override
    public RemoteViews buildContentView(boolean isMaxLevel) {
        return new RemoteViews("hhh", 0);
    }

    @Override
    public void updateNotificationContent(boolean startSourceIsIosAds, Long uploadSpeed, Long downloadSpeed, Long times, String connectedServer, Boolean isStart) {}
}
