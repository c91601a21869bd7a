/*
 * Supplies the version log message for ConnOverviewBuilder.setVersion, holding the value given at
 * construction; version 7 gives "log connection overview v=7".
 */
package app.valrorio;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ConnVersionLog extends Lambda implements Function0 {

    public final int version;

    public Object invoke() {
        return (new StringBuilder()).append("log connection overview v=").append(version).toString();
    }

    public ConnVersionLog(int version) {
        super(0);
        this.version = version;
    }
}
