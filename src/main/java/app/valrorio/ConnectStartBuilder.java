/*
 * Gathers one connect-start record as ordered key/value pairs and reports it through the onEnd
 * callback as a JSON string. start binds the builder to SessionManager's current session id and
 * adds it as field u, while setApi, setCountryCode, setStrategy and setTimestamp add fields a, cc,
 * p and ts. finish reports only while the builder is tied to the still-current session, is enabled
 * and holds exactly maxSize entries. start must therefore run before finish, or the empty session
 * id makes finish return without reporting.
 */
package app.valrorio;

import android.text.TextUtils;

import com.miderex.core.util.NoLog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

// Collects the connect-start fields and hands them to the end callback as one JSON object.
public final class ConnectStartBuilder {

    /**
     * Insertion order here is the field order in the JSON, and put keeps keys unique.
     */
    public final ArrayList<KeyValue<String, Object>> entries;

    /**
     * finish clears this on a wrong entry count, and nothing in this class sets it back to true,
     * so a disabled builder never reports again.
     */
    public boolean enabled;

    public String tag;

    public final Function1<String, Unit> onEnd;

    /**
     * Stays empty until start copies the current session id.
     */
    public String sessionId;

    /**
     * Set to 5, matching the five distinct keys a, cc, p, ts and u that the setters and start can
     * add.
     */
    public int maxSize;

    public static final ArrayList getEntries(ConnectStartBuilder builder) {
        return builder.entries;
    }

    public static final String getSessionId(ConnectStartBuilder builder) {
        return builder.sessionId;
    }

    public static final String toJsonString(ConnectStartBuilder builder) {
        return builder.buildJson();
    }

    public final String buildJson() {
        // For entries a=3 then u="abc" this builds {"a":3,"u":"abc"}.
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        int index = 0;

        for (KeyValue<String, Object> entry : this.entries) {
            // numbers are written without quotes
            boolean isNumber = entry.getValue() instanceof Number;
            // A comma goes before every entry except the first.
            builder.append(index != 0 ? "," : "");
            builder.append("\"");
            builder.append(entry.getKey());
            builder.append("\"");
            builder.append(":");
            builder.append(isNumber ? "" : "\"");
            // A null value is appended as null inside quotes, because null is not a Number.
            builder.append(entry.getValue());
            builder.append(isNumber ? "" : "\"");
            index++;
        }

        builder.append("}");
        String json = builder.toString();
        NoLog.e(this.tag, () -> "ConnectStartBuilder overview " + String.valueOf(builder));
        return json;
    }

    public final boolean isStale() {
        // An empty id means start has not run yet.
        if (TextUtils.isEmpty(this.sessionId)) {
            return true;
        }
        // A different id means the session changed after start, so this record belongs to an old
        // session.
        if (!this.sessionId.equals(SessionManager.INSTANCE.getSessionId())) {
            return true;
        }
        return !this.enabled;
    }

    public final void put(String key, Object value) {
        // Linear search by key with Objects.equals, so a null key can match an existing null key.
        Iterator<KeyValue<String, Object>> iterator = this.entries.iterator();

        KeyValue<String, Object> existing = null;
        while (iterator.hasNext()) {
            KeyValue<String, Object> entry = iterator.next();
            if (Objects.equals(entry.getKey(), key)) {
                existing = entry;
                break;
            }
        }

        // Replacing in place keeps the entry's position and stops repeated calls from raising the
        // entry count.
        if (existing != null) {
            existing.setValue(value);
        }

        if (existing == null) {
            this.entries.add(new KeyValue<>(key, value));
        }
    }

    @SuppressWarnings("unchecked")
    public ConnectStartBuilder(Function1<? super String, Unit> end) {
        // The cast only narrows the declared parameter type; onEnd is only ever invoked with the
        // String from buildJson.
        this.onEnd = (Function1<String, Unit>) end;
        this.maxSize = 5;
        this.sessionId = "";
        this.entries = new ArrayList<>(this.maxSize);
        this.enabled = true;
        this.tag = "ConnectStartBuilder";
    }

    public final ConnectStartBuilder setApi(int api) {
        NoLog.e(this.tag, () -> "log connect start api=" + api);
        this.put("a", Integer.valueOf(api));
        return this;
    }

    public final ConnectStartBuilder setCountryCode(int countryCode) {
        NoLog.e(this.tag, () -> "log connect start cc=" + countryCode);
        this.put("cc", Integer.valueOf(countryCode));
        return this;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final ConnectStartBuilder setStrategy(int strategy) {
        NoLog.e(this.tag, () -> "log connect start strategy=" + strategy);
        this.put("p", Integer.valueOf(strategy));
        return this;
    }

    public final ConnectStartBuilder setTimestamp(long timestamp) {
        NoLog.e(this.tag, () -> "log connect start timestamp=" + timestamp);
        this.put("ts", Long.valueOf(timestamp));
        return this;
    }

    public final ConnectStartBuilder start() {
        // This id is what isStale later compares against SessionManager, so it marks which session
        // the record belongs to.
        this.sessionId = SessionManager.INSTANCE.getSessionId();
        NoLog.e(this.tag, () -> "log connect start sid=" + getSessionId(this));
        this.put("u", this.sessionId);
        System.currentTimeMillis();
        return this;
    }

    // Reports only once every expected field is present; otherwise disables further reporting.
    public final ConnectStartBuilder finish() {
        // A stale or disabled builder returns without reporting or logging.
        if (this.isStale()) {
            return this;
        }
        // For example, after start, setApi and setCountryCode only three entries exist, 3 is not
        // 5, so the builder is disabled and the partial JSON is logged instead of reported.
        if (this.entries.size() == this.maxSize) {
            this.onEnd.invoke(this.buildJson());
        } else {
            this.enabled = false;
            NoLog.e(this.tag, () -> "map key size is " + getEntries(this).size() + " not in a correct state "
                    + toJsonString(this));
        }

        return this;
    }

    /**
     * Pair whose key is fixed at construction while the value can be replaced, which put relies on
     * to overwrite a field without moving it.
     */
    public static final class KeyValue<First, Second> {

        public final First key;

        public Second value;

        public final First getKey() {
            return this.key;
        }

        public final Second getValue() {
            return this.value;
        }

        public final void setValue(Second value) {
            this.value = value;
        }

        public KeyValue(First key, Second value) {
            this.key = key;
            this.value = value;
        }
    }
}
