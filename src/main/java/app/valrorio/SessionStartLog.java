/*
 * Supplies the session-start log message and reads SessionManager's static id when invoked, so one
 * shared instance serves every refresh.
 */
package app.valrorio;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class SessionStartLog extends Lambda implements Function0 {
    public static final SessionStartLog INSTANCE = new SessionStartLog();

    public Object invoke() {
        return "api start sessionId=" + SessionManager.sessionId;
    }

    public SessionStartLog() {
        super(0);
    }
}
