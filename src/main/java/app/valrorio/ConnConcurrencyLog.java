/*
 * Supplies the concurrency log message for ConnOverviewBuilder.setConcurrency, holding the value
 * given at construction; concurrency 4 gives "log connection overview cc=4".
 */
package app.valrorio;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ConnConcurrencyLog extends Lambda implements Function0 {

    public final int concurrency;

    public Object invoke() {
        return (new StringBuilder()).append("log connection overview cc=").append(concurrency).toString();
    }

    public ConnConcurrencyLog(int concurrency) {
        super(0);
        this.concurrency = concurrency;
    }
}
