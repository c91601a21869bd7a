/*
 * Supplies the attempt log message for ConnOverviewBuilder.setAttempt, fixing the value at
 * construction; attempt 3 gives "log connection overview a=3".
 */
package app.valrorio;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ConnAttemptLog extends Lambda implements Function0 {

    public final int attempt;

    public Object invoke() {
        return "log connection overview a=" + attempt;
    }

    public ConnAttemptLog(int attempt) {
        super(0);
        this.attempt = attempt;
    }
}
