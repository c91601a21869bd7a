/*
 * Implements both lifecycle interfaces with start and close bodies that do nothing.
 */
package com.miderex.core.proxy;

public final class LocalUdpServer implements Startable, Closeable {

    @Override
    public void start() {
    }

    @Override
    public void close() {
    }
}
