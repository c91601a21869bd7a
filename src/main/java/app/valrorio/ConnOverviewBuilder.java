/*
 * Collects one connection record in thirteen fixed key slots, each key mapped to its own array
 * index, and hands the record as a JSON string to the onEnd callback. start takes a snapshot of
 * the current session id from SessionManager and seeds five slots. Each setter first checks that
 * this snapshot still matches the live session and that the builder is enabled, then stores its
 * value with put and logs it. finish sends the JSON only when all thirteen slots hold an entry and
 * then empties the slots for a new round; otherwise it logs the state and disables the builder.
 * reset also disables the builder and drops the slot array.
 */
package app.valrorio;

import android.text.TextUtils;

import com.miderex.core.util.NoLog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class ConnOverviewBuilder {

    /**
     * Receives the finished record's JSON; it is called only from finish, and only when every slot
     * is filled.
     */
    public final Function1<String, Unit> onEnd;
    public String tag;

    /**
     * Slot i holds the entry whose key indexOf maps to i, so the JSON follows slot order rather
     * than call order; the array is null after clear.
     */
    public ConnEntry<String, Object>[] entries;

    /**
     * Slot count; finish compares the number of filled slots against it and rebuilds the array at
     * this length.
     */
    public int size;

    /**
     * Set by start and cleared by finish; while it is true, further start calls do nothing.
     */
    public boolean started;
    /**
     * Wall-clock milliseconds at the time start ran; recordElapsed subtracts it.
     */
    public long startTime;
    /**
     * Session id captured by start; until then it is empty, which keeps isInvalid true and every
     * setter idle.
     */
    public String sessionId;
    public int errorCode;

    /**
     * Value that the next nextRequest call stores under r; it begins at 1 and returns to 1 after a
     * complete finish.
     */
    public int requestCount;

    public ConnOverviewBuilder(Function1<? super String, Unit> end) {
        this.onEnd = (Function1<String, Unit>) end;

        this.size = 13;
        this.sessionId = "";
        this.requestCount = 1;
        this.entries = new ConnEntry[13];

        this.enabled = true;
        this.tag = "ConnOverview";

    }

    /**
     * Once this is false, nothing in this class sets it back to true, so the instance ignores
     * every setter and finish from then on.
     */
    public boolean enabled;

    public final boolean isEnabled() {
        return this.enabled;
    }


    public final ConnOverviewBuilder start() {
        // A second start while already started is ignored whether or not the session is still
        // valid, so the captured id and startTime are kept.
        if (started && isInvalid()) {
            return this;
        }
        if (started) {
            return this;
        }
        // Seeds u, e, c, v and d so that these five count toward finish even if they are never set
        // later; c, v and d default to -1, and e comes from the errorCode field, which is 0 on a
        // new instance.
        sessionId = SessionManager.INSTANCE.getSessionId();
        put("u", sessionId);
        put("e", errorCode);
        put("c", -1);
        put("v", -1);
        put("d", -1);

        started = true;
        startTime = System.currentTimeMillis();
        NoLog.e(tag, new Function0() {
            public Object invoke() {
                return (new StringBuilder()).append("log connection overview u=").append(ConnOverviewBuilder.this.sessionId).toString();
            }
        });
        return this;
    }

    public final ConnOverviewBuilder nextRequest() {
        if (isInvalid()) {
            return this;
        }
        // Stores the current count and then advances it: the first call after start records r=1,
        // the second r=2.
        put("r", requestCount);
        NoLog.e(tag, new Function0() {
            public Object invoke() {
                return (new StringBuilder()).append("log connection overview r=").append(ConnOverviewBuilder.this.requestCount).toString();
            }
        });

        requestCount++;
        return this;
    }

    public final ConnOverviewBuilder setAttempt(final int attempt) {
        if (isInvalid()) {
            return this;
        }

        put("a", attempt);
        NoLog.e(tag, new ConnAttemptLog(attempt));

        return this;
    }

    public final ConnOverviewBuilder setChannel(final int channel) {
        if (isInvalid()) {
            return this;
        }

        put("c", channel);
        NoLog.e(tag, new ConnChannelLog(channel));


        return this;
    }

    public final ConnOverviewBuilder setConcurrency(final int concurrency) {
        if (isInvalid()) {
            return this;
        }

        put("cc", concurrency);
        NoLog.e(tag, new ConnConcurrencyLog(concurrency));

        return this;
    }

    public final ConnOverviewBuilder setDuration(final long duration) {
        if (isInvalid()) {
            return this;
        }

        put("d", duration);
        NoLog.e(tag, new ConnDurationLog(duration));

        return this;
    }

    public final ConnOverviewBuilder setErrorCode(final int errorCode) {
        if (isInvalid()) {
            return this;
        }

        put("e", errorCode);
        NoLog.e(tag, new ConnErrorLog(errorCode));

        return this;
    }

    public final ConnOverviewBuilder setNodeCount(final int nodeCount) {
        if (isInvalid()) {
            return this;
        }

        put("n", nodeCount);
        NoLog.e(tag, new ConnNodeLog(nodeCount));

        return this;
    }

    public final ConnOverviewBuilder setProxy(final boolean proxy) {
        if (isInvalid()) {
            return this;
        }

        // Stored inverted: true becomes 0 and false becomes 1.
        put("p", proxy ? 0 : 1);
        NoLog.e(tag, new ConnProxyLog(proxy));
        return this;
    }

    public final ConnOverviewBuilder setSuccess(final boolean success) {
        if (isInvalid()) {
            return this;
        }
        // Stored as 1 or 0 so that toJson writes the value unquoted as a number.
        put("s", success ? 1 : 0);
        NoLog.e(tag, new ConnSuccessLog(success));

        return this;
    }

    public final ConnOverviewBuilder setTimestamp(final long timestamp) {
        if (isInvalid()) {
            return this;
        }
        put("ts", timestamp);
        NoLog.e(tag, new ConnTimestampLog(timestamp));
        return this;
    }

    public final ConnOverviewBuilder setVersion(final int version) {
        if (isInvalid()) {
            return this;
        }

        put("v", version);
        NoLog.e(tag, new ConnVersionLog(version));
        return this;
    }

    public final ConnOverviewBuilder recordElapsed() {
        if (isInvalid()) {
            return this;
        }

        // Milliseconds since start; for example, start at 1000 and this call at 1250 stores t=250.
        // The log message computes the difference again at the moment it is built.
        put("t", (System.currentTimeMillis() - startTime));
        NoLog.e(tag, new Function0() {
            public Object invoke() {
                return "log connection overview t=" + (System.currentTimeMillis() - ConnOverviewBuilder.this.startTime);
            }
        });

        return this;
    }

    public final ConnOverviewBuilder finish() {
        if (isInvalid()) {
            return this;
        }
        // Counts the slots that hold an entry with a non-null key; all 13 are present only if a,
        // p, t, r, s, n, cc and ts were set in addition to the five keys that start seeds.
        if (entries != null) {
            ArrayList<ConnEntry<String, Object>> nonNullable = new ArrayList<>();

            for (ConnEntry<String, Object> entry : entries) {
                if ((entry != null ? entry.getKey() : null) != null) {
                    nonNullable.add(entry);
                }
            }

            if (nonNullable.size() == size) {
                // Clearing started, the slots and the request count lets the next start() reseed
                // the slots and read a fresh session id.
                onEnd.invoke(this.toJson());
                started = false;
                entries = new ConnEntry[size];
                requestCount = 1;
                return this;
            }
        }

        // Reached when any slot is empty or the array is null: logs the array length and the
        // current JSON, then disables the builder.
        NoLog.e(tag, new Function0() {
            public Object invoke() {
                StringBuilder message = (new StringBuilder()).append("log connection overview map key size is ");
                ConnEntry<String, Object>[] current = ConnOverviewBuilder.this.entries;
                return message.append(current != null ? Integer.valueOf(current.length) : null).append(" not in a correct state ").append(ConnOverviewBuilder.this.toJson()).toString();
            }
        });

        enabled = false;
        started = false;
        return this;
    }

    /**
     * Invalid when start has not yet captured a non-empty session id, when SessionManager now
     * reports a different id, or when the builder is disabled.
     */
    public final boolean isInvalid() {
        if (TextUtils.isEmpty(this.sessionId)) {
            return true;
        }

        if (!Intrinsics.areEqual(this.sessionId, SessionManager.INSTANCE.getSessionId())) {
            return true;
        }

        return !this.enabled;
    }

    /**
     * Does nothing before start; otherwise disables the builder and drops the slot array, after
     * which put stores nothing and toJson yields {}.
     */
    public final void reset() {
        if (!started)
            return;
        enabled = false;
        clear();
    }

    /**
     * Gives each of the thirteen keys a distinct slot from 0 to 12. A single-letter key hashes to
     * its char code, for example "a" to 97; "cc" is 99*31+99 = 3168 and "ts" is 116*31+115 = 3711.
     * The equals checks reject other strings with the same hash, and any unlisted key throws
     * IllegalArgumentException.
     */
    public final int indexOf(String key) {
        switch (key.hashCode()) {
            case 97:
                if (key.equals("a"))
                    return 1;
                break;
            case 99:
                if (key.equals("c"))
                    return 3;
                break;
            case 100:
                if (key.equals("d"))
                    return 8;
                break;
            case 101:
                if (key.equals("e"))
                    return 10;
                break;
            case 110:
                if (key.equals("n"))
                    return 9;
                break;
            case 112:
                if (key.equals("p"))
                    return 4;
                break;
            case 114:
                if (key.equals("r"))
                    return 6;
                break;
            case 115:
                if (key.equals("s"))
                    return 7;
                break;
            case 116:
                if (key.equals("t"))
                    return 5;
                break;
            case 117:
                if (key.equals("u"))
                    return 0;
                break;
            case 118:
                if (key.equals("v"))
                    return 2;
                break;
            case 3168:
                if (key.equals("cc"))
                    return 11;
                break;
            case 3711:
                if (key.equals("ts"))
                    return 12;
                break;
            default:
                break;
        }

        throw new IllegalArgumentException("log connection can not find the mapping index of the key exception!");
    }

    /**
     * Updates the entry that already holds this key; otherwise writes a new entry into the key's
     * slot, which calls indexOf and so throws for an unlisted key. When the slot array is null,
     * nothing is stored and no key is checked.
     */
    public final void put(String key, Object value) {
        ConnEntry<String, Object>[] current = this.entries;
        ConnEntry<String, Object> entry = null;
        if (current != null) {
            for (ConnEntry<String, Object> it : current) {
                if ((Intrinsics.areEqual(it != null ? it.getKey() : null, key)) ) {
                    entry = it;
                    break;
                }
            }
        }
        if ( entry != null) {
            entry.setValue(value);
        }

        if (entry == null ) {
            ConnEntry<String, Object>[] target = this.entries;
            if (target != null) {
                target[ this.indexOf(key)] = new ConnEntry<String, Object>(key, value);
            }
        }
    }


    /**
     * Nulls each of the first size slots, then drops the array itself.
     */
    public final void clear() {
        int index = 0;

        for (int end = this.size; index < end; ++index) {
            ConnEntry<String, Object>[] current = this.entries;
            if (current != null) {
                current[index] = null;
            }
        }

        this.entries = null;
    }

    /**
     * Writes every slot in index order as "key":value. Number values stay bare, and all others,
     * including null, go in quotes, so an empty slot appears as "null":"null". For example, u
     * holding "ab" and a holding 3 give "u":"ab","a":3. A null array yields {}.
     */
    public final String toJson() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        ConnEntry<String, Object>[] list = entries;
        if (list != null) {
            int index = 0;
            for (ConnEntry<String, Object> iData : list) {
                boolean isInteger = (iData != null ? iData.getValue() : null) instanceof Number;
                builder.append(index != 0 ? "," : "");
                builder.append("\"");
                builder.append(iData != null ? iData.getKey() : null);
                builder.append("\"");
                builder.append(":");
                builder.append(isInteger ? "" : "\"");
                builder.append(iData != null ? iData.getValue() : null);
                builder.append(isInteger ? "" : "\"");
                index++;
            }
        }
        builder.append("}");
        String json = builder.toString();
        NoLog.e(tag, new Function0() {
            public Object invoke() {
                return "log connection overview " + builder;
            }
        });

        return json;
    }

    /**
     * Key and value pair for one slot; the key is fixed, and put replaces the value in place.
     */
    public static final class ConnEntry<First, Second> {

        public final First key;
        public Second value;

        public ConnEntry(First key, Second value) {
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
