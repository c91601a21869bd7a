/*
 * Supplies the timestamp log message for ConnOverviewBuilder.setTimestamp, holding the value given
 * at construction; timestamp 1700 gives "log connection overview ts=1700".
 */
package app.valrorio;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ConnTimestampLog extends Lambda implements Function0 {

    public final long timestamp;

    public Object invoke() {
        return (new StringBuilder()).append("log connection overview ts=").append(timestamp).toString();
    }

    public ConnTimestampLog(long timestamp) {
        super(0);
        this.timestamp = timestamp;
    }
}
