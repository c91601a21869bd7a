/*
 * Supplies the error-code log message for ConnOverviewBuilder.setErrorCode, holding the value
 * given at construction; code 5 gives "log connection overview e=5".
 */
package app.valrorio;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ConnErrorLog extends Lambda implements Function0 {

    public final int errorCode;

    public Object invoke() {
        return (new StringBuilder()).append("log connection overview e=").append(errorCode).toString();
    }

    public ConnErrorLog(int errorCode) {
        super(0);
        this.errorCode = errorCode;
    }
}
