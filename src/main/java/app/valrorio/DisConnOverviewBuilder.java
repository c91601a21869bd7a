/*
 * Collects one disconnect record as key and value pairs in a list kept in first-put order, and
 * hands its JSON to the onEnd callback. start captures the current session id from SessionManager
 * as key u, along with the start time. Most setters then write only while that id still matches
 * the live session and the successful flag holds. finish sends the JSON when exactly twelve
 * distinct keys are present; otherwise it logs the record and clears successful.
 */
package app.valrorio;

import android.text.TextUtils;

import com.miderex.core.util.NoLog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class DisConnOverviewBuilder {

    /**
     * Receives the JSON from finish when the record is complete.
     */
    public final Function1<String, Unit> onEnd;
    public String sessionId;
    public long startTime;
    /**
     * Expected key count, one key per writer: u plus a, c, cc, s, d, tt, p, mr, mt, rt and v. It
     * is also the list's initial capacity.
     */
    public int size;

    /**
     * Pairs in the order each key was first put; a repeat put changes the value without moving the
     * pair.
     */
    public final ArrayList<DisConnEntry<String, Object>> entries;

    public String tag;

    /**
     * Starts true; finish sets it false on an incomplete record, and nothing in this class sets it
     * back.
     */
    public boolean successful;

    public final boolean isSuccessful() {
        return this.successful;
    }

    public DisConnOverviewBuilder(Function1<? super String, Unit> end) {
        this.onEnd = (Function1) end;

        this.size = 12;
        this.sessionId = "";
        this.entries = new ArrayList(this.size);

        this.successful = true;
        this.tag = "DisConnBuilder";
    }

    /**
     * Neither checks validity nor clears earlier entries: a repeat call replaces the u value in
     * place and restarts the clock for setDuration.
     */
    public final DisConnOverviewBuilder start() {
        sessionId = SessionManager.INSTANCE.getSessionId();
        put("u", sessionId);
        this.startTime = System.currentTimeMillis();
        return this;
    }

    // false when the session changed or the builder is no longer usable
    public final boolean isValid() {
        if (TextUtils.isEmpty(this.sessionId)) {
            return false;
        } else if (!Intrinsics.areEqual(this.sessionId, SessionManager.INSTANCE.getSessionId())) {
            return false;
        } else {
            return this.successful;
        }
    }

    public final DisConnOverviewBuilder setAttempt(int attempt) {
        if (!isValid()) {
            return this;
        }
        put("a", attempt);
        return this;
    }

    public final DisConnOverviewBuilder setChannel(int channel) {
        if (!isValid()) {
            return this;
        }
        put("c", channel);
        return this;

    }

    public final DisConnOverviewBuilder setConcurrency(int concurrency) {
        if (!isValid()) {
            return this;
        }
        put("cc", concurrency);
        return this;

    }

    public final DisConnOverviewBuilder setStatus(int status) {
        if (!isValid()) {
            return this;
        }
        put("s", status);
        return this;

    }

    /**
     * Stores milliseconds since start; for example, start at 5000 and this call at 5400 give
     * d=400.
     */
    public final DisConnOverviewBuilder setDuration() {
        if (!isValid()) {
            return this;
        }
        put("d", (System.currentTimeMillis() - startTime));
        return this;

    }

    /**
     * A null total is stored as -1, so the key still counts toward finish; setMinTime, setMaxTime
     * and setRoundTrip treat null the same way.
     */
    public final DisConnOverviewBuilder setTotalTime( Long totalTime ) {
        if (!isValid()) {
            return this;
        }
        put("tt", (totalTime != null) ? totalTime : -1L);
        return this;
    }

    /**
     * Has no validity check, so p is written even before start or after the session changes; true
     * is stored as 0 and false as 1.
     */
    public final DisConnOverviewBuilder setProxy(boolean proxy ) {
        put("p", (proxy) ? 0 : 1);
        return this;
    }

    public final DisConnOverviewBuilder setMinTime( Long minTime ) {
        if (!isValid()) {
            return this;
        }
        put("mr", (minTime != null) ? minTime : -1L);
        return this;
    }

    public final DisConnOverviewBuilder setMaxTime(Long maxTime ) {
        if (!isValid()) {
            return this;
        }
        put("mt", (maxTime != null) ? maxTime : -1L);
        return this;
    }

    public final DisConnOverviewBuilder setRoundTrip(Long roundTrip ) {
        if (!isValid()) {
            return this;
        }
        put("rt",  (roundTrip != null) ? roundTrip : -1L);

        return this;
    }

    public final DisConnOverviewBuilder setVersion(int version) {
        if (!isValid()) {
            return this;
        }
        put("v", version);
        return this;
    }

    /**
     * On a short key count this marks the builder unsuccessful, which makes isValid() false, so
     * later setters and finish() stop working.
     */
    public final DisConnOverviewBuilder finish() {
        if (!isValid()) {
            return this;
        }
        // On success the entries are kept, so a repeat finish sends the same record to onEnd
        // again.
        if (entries.size() == size) {
            this.onEnd.invoke(this.toJson());
        } else {
            successful = false;

            NoLog.e(tag, new Function0() {

                public Object invoke() {
                    return "map key size is " + DisConnOverviewBuilder.this.entries.size() + " not in a correct state " + DisConnOverviewBuilder.this.toJson();
                }
            } );
        }

        return this;
    }

    /**
     * Searches the list linearly by key: an existing key keeps its position and only its value
     * changes, while a new key is appended. Keys are not checked against a fixed set, so any
     * string adds a pair.
     */
    public final void put(String key, Object value) {
        DisConnEntry<String, Object> found = null;
        for (DisConnEntry<String, Object> entry: entries) {
            if (Intrinsics.areEqual(entry.getKey(), key)) {
                found = entry;
                break;
            }
        }
        if (found != null) {
            found.setValue(value);
        }
        if (found == null) {
            entries.add(new DisConnEntry<String, Object>(key, value));
        }
    }

    /**
     * Numbers are written bare and all other values in quotes, in list order; for example, start
     * with u holding "ab12" followed by setAttempt(2) gives {"u":"ab12","a":2}.
     */
    public final String toJson() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        int index = 0;
        for (DisConnEntry<String, Object> iData : entries) {
            boolean isInteger = iData.getValue() instanceof Number;
            builder.append(index != 0 ? "," : "");
            builder.append("\"");
            builder.append(iData.getKey());
            builder.append("\"");
            builder.append(":");
            builder.append(isInteger ? "" : "\"");
            builder.append(iData.getValue());
            builder.append( isInteger ? "" : "\"");
            ++index;
        }
        builder.append("}");
        String json = builder.toString();

        NoLog.e(tag, new Function0() {
                public Object invoke(){
                    return (new StringBuilder()).append("log disconnect overview ").append(builder).toString();
                }
        } );
        return json;
    }

    /**
     * Key and value pair; put replaces the value in place.
     */
    public static final class DisConnEntry<First, Second> {

        public final First key;
        public Second value;

        public DisConnEntry( First key,  Second value) {
            this.key = key;
            this.value = value;
        }

        public final First getKey() {
            return this.key;
        }

        public final Second getValue() {
            return this.value;
        }

        public final void setValue(Second value) {
            this.value = value;
        }
    }
}
