/*
 * Receives keyed error reports with a code, and keyed durations in milliseconds.
 */
package app.log2;

public interface StatsSink {

    void reportError(String key, int code, Exception e);

    void reportDuration(String key, long durationMs);
}
