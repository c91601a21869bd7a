package app.log2;

import java.util.List;

/**
 * Mutable builder whose defaults are 3 retries, a 30 s timeout, a 10 s connect timeout, 2
 * concurrent and secure on.
 */
public final class ConfigBuilder {

    private String endpoint;

    /**
     * Boxed flags stay null unless set, which differs from false.
     */
    private Boolean flagA;
    private Boolean flagB;

    private List<String> allowedHosts;
    private List<Integer> codes;

    private int retryCount = 3;
    private long timeoutMs = 30_000L;
    private long connectTimeoutMs = 10_000L;

    private int maxConcurrent = 2;

    private boolean verbose;
    private boolean secure = true;
    private boolean compressed;

    public ConfigBuilder setFlagB(boolean flag) {
        this.flagB = flag;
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
     * Lists are passed by reference, not copied.
     */
    public Config build() {
        return new Config(
                endpoint,
                flagA,
                flagB,
                allowedHosts,
                codes,
                retryCount,
                timeoutMs,
                connectTimeoutMs,
                maxConcurrent,
                verbose,
                secure,
                compressed
        );
    }
}
