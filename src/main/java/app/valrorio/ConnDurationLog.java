/*
 * Supplies the duration log message for ConnOverviewBuilder.setDuration, holding the value given
 * at construction; duration 350 gives "log connection overview d=350".
 */
package app.valrorio;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ConnDurationLog extends Lambda implements Function0 {

    public final long duration;

    public Object invoke() {
        return (new StringBuilder()).append("log connection overview d=").append(duration).toString();
    }

    public ConnDurationLog(long duration) {
        super(0);
        this.duration = duration;
    }
}
