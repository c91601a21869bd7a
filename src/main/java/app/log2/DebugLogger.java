/*
 * Writes a message to standard output, but only once AppConfigStore reports it is initialized.
 * Messages logged before that are dropped.
 */
package app.log2;

import app.connection.AppConfigStore;

public final class DebugLogger {

    private DebugLogger() {}

    public static final DebugLogger INSTANCE = new DebugLogger();

    public final void log(String message) {

        if (!AppConfigStore.INSTANCE.isInitialized())
            return;

        System.out.println((Object) message);
    }
}
