package app.log2;

import java.util.List;

/**
 * Immutable settings snapshot produced by ConfigBuilder.
 */
public final class Config {

    /**
     * May be null, meaning unset.
     */
    private final Boolean flagA;
    private final Boolean flagB;

    private final int retryCount;
    private final long timeoutMs;
    private final long connectTimeoutMs;

    private final int maxConcurrent;

    private final boolean verbose;
    private final boolean secure;
    private final boolean compressed;

    /**
     * The endpoint, allowedHosts and codes arguments are accepted but not stored.
     */
    public Config(
            String endpoint,
            Boolean flagA,
            Boolean flagB,
            List<String> allowedHosts,
            List<Integer> codes,
            int retryCount,
            long timeoutMs,
            long connectTimeoutMs,
            int maxConcurrent,
            boolean verbose,
            boolean secure,
            boolean compressed
    ) {
        this.flagA = flagA;
        this.flagB = flagB;

        this.retryCount = retryCount;
        this.timeoutMs = timeoutMs;
        this.connectTimeoutMs = connectTimeoutMs;

        this.maxConcurrent = maxConcurrent;

        this.verbose = verbose;
        this.secure = secure;
        this.compressed = compressed;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public Boolean getFlagA() {
        return flagA;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public Boolean getFlagB() {
        return flagB;
    }

    /**
     * Milliseconds; the builder default is 30000.
     */
    public long getTimeoutMs() {
        return timeoutMs;
    }

    public int getMaxConcurrent() {
        return maxConcurrent;
    }

    /**
     * Milliseconds; the builder default is 10000.
     */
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
