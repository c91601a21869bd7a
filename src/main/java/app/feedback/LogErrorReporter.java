/*
 * Reports errors by writing them as single text lines to the app Logger, with three overloads for
 * a throwable, a throwable with a description, or a description alone.
 */
package app.feedback;

import app.log.Logger;
import com.norderel.feature.network.publish.config.CrashReporter;
import kotlin.jvm.internal.Intrinsics;

public final class LogErrorReporter implements CrashReporter {
    @Override
    public void report(Throwable throwable) {
        Intrinsics.checkParameterIsNotNull(throwable, "throwable");
        Logger.log("on error=" + throwable);
    }

    @Override
    public void report(Throwable throwable, String desc) {
        Intrinsics.checkParameterIsNotNull(throwable, "throwable");
        Logger.log("on error=" + throwable + " desc=" + desc);
    }

    @Override
    public void report(String desc) {
        Intrinsics.checkParameterIsNotNull(desc, "desc");
        Logger.log("on error, desc=" + desc);
    }
}
