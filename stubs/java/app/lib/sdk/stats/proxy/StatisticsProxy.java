// Stand-in for the maker's stats SDK as the ad factory calls it.
package app.lib.sdk.stats.proxy;

import app.lib.sdk.stats.event.TrackEvent;

public final class StatisticsProxy {
    public static TrackEvent createEvent(String name) {
        return new TrackEvent(name);
    }

    private StatisticsProxy() {
    }
}
