/*
 * Holds one process-wide session id in a static field, which stays empty until refreshSessionId
 * replaces it with a fresh random value and logs it; both overview builders compare their
 * snapshots against it.
 */
package app.valrorio;

import com.miderex.core.util.NoLog;
import com.miderex.core.util.Utils;

import kotlin.text.StringsKt;

import java.util.UUID;

public final class SessionManager {

    public static String sessionId = "";
    public static final SessionManager INSTANCE = new SessionManager();

    public final String getSessionId() {
        return sessionId;
    }

    public final void refreshSessionId() {
        Utils utils = Utils.INSTANCE;
        String uuid = UUID.randomUUID().toString();
        // session id derived from the MD5 of a random UUID
        sessionId = StringsKt.take(utils.md5(uuid), 16);

        NoLog.e("session", SessionStartLog.INSTANCE);

    }

}
