/*
 * Supplies the success log message for ConnOverviewBuilder.setSuccess, printing true or false even
 * though setProxy's sibling setSuccess stores 1 or 0.
 */
package app.valrorio;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ConnSuccessLog extends Lambda implements Function0 {

    public final boolean success;

    public Object invoke() {
        return (new StringBuilder()).append("log connection overview s=").append(success).toString();
    }

    public ConnSuccessLog(boolean success) {
        super(0);
        this.success = success;
    }
}
