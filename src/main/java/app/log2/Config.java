/*
 * Immutable settings object that ConfigBuilder produces. It exposes a retry count, two millisecond
 * timeouts, a server mode and three on/off flags through getters. The two notification settings
 * are boxed Booleans, so either can be null when it was never chosen, and callers that unbox them
 * must allow for that.
 */
package app.log2;

import java.util.List;

public final class Config {

    /**
     * Null means "not set" rather than false. ConfigBuilder passes null here unless the matching
     * setter was called.
     */
    private final Boolean notificationEnabled;
    private final Boolean daemonNotification;

    private final int retryCount;
    /**
     * Both timeouts are in milliseconds; the builder's defaults are 30000 and 10000.
     */
    private final long timeoutMs;
    private final long connectTimeoutMs;

    /**
     * Stored as given, with no range check. The builder's default is 2.
     */
    private final int serverMode;

    private final boolean verbose;
    private final boolean secure;
    private final boolean compressed;

    public Config(
            String endpoint,
            Boolean notificationEnabled,
            Boolean daemonNotification,
            List<String> allowedHosts,
            List<Integer> codes,
            int retryCount,
            long timeoutMs,
            long connectTimeoutMs,
            int serverMode,
            boolean verbose,
            boolean secure,
            boolean compressed
    ) {
        this.notificationEnabled = notificationEnabled;
        this.daemonNotification = daemonNotification;

        this.retryCount = retryCount;
        this.timeoutMs = timeoutMs;
        this.connectTimeoutMs = connectTimeoutMs;

        this.serverMode = serverMode;

        this.verbose = verbose;
        this.secure = secure;
        this.compressed = compressed;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public Boolean getNotificationEnabled() {
        return notificationEnabled;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public Boolean getDaemonNotification() {
        return daemonNotification;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    public int getServerMode() {
        return serverMode;
    }

    public long getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public boolean isSecure() {
        return secure;
    }
}
