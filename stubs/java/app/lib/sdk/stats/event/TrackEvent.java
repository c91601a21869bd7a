// Stand-in for the maker's stats SDK as the ad factory calls it: an event with its parameters; send() hands it to
// the log.
package app.lib.sdk.stats.event;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class TrackEvent {
    private final String name;
    private final Map<String, String> params = new LinkedHashMap<>();

    public TrackEvent(String name) {
        this.name = name;
    }

    public TrackEvent addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public void send() {
        Log.i("stats", name + " " + params);
    }
}
