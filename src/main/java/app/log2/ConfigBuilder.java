/*
 * Collects settings through chained setters, each of which returns this, and turns them into a
 * Config in build. Of the fields, only the daemon notification, retry count and timeout have
 * setters here. All other fields keep their initial values: null, false, or the defaults listed
 * below.
 */
package app.log2;

import java.util.List;

/**
 * Mutable builder whose defaults are 3 retries, a 30 s timeout, a 10 s connect timeout, server
 * mode 2 and secure on.
 */
public final class ConfigBuilder {

    private String endpoint;

    private Boolean notificationEnabled;
    private Boolean daemonNotification;

    private List<String> allowedHosts;
    private List<Integer> codes;

    private int retryCount = 3;
    private long timeoutMs = 30_000L;
    private long connectTimeoutMs = 10_000L;

    private int serverMode = 2;

    private boolean verbose;
    private boolean secure = true;
    private boolean compressed;

    /**
     * The primitive argument is autoboxed, so once this is called the built Config's daemon flag
     * is never null.
     */
    public ConfigBuilder setDaemonNotification(boolean flag) {
        this.daemonNotification = flag;
        return this;
    }

    public ConfigBuilder setRetryCount(int count) {
        this.retryCount = count;
        return this;
    }

    public ConfigBuilder setTimeoutMs(long timeout) {
        this.timeoutMs = timeout;
        return this;
    }

    /**
     * Each call makes a new Config from the current values, so the builder can be changed and
     * built again without affecting earlier results.
     */
    public Config build() {
        return new Config(
                endpoint,
                notificationEnabled,
                daemonNotification,
                allowedHosts,
                codes,
                retryCount,
                timeoutMs,
                connectTimeoutMs,
                serverMode,
                verbose,
                secure,
                compressed
        );
    }
}
