/*
 * Supplies the proxy log message for ConnOverviewBuilder.setProxy, printing 0 for true and 1 for
 * false, the same inversion that setProxy stores.
 */
package app.valrorio;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ConnProxyLog extends Lambda implements Function0 {

    public final boolean proxy;

    public Object invoke() {
        return (new StringBuilder()).append("log connection overview p=").append(!proxy ? 1 : 0).toString();
    }

    public ConnProxyLog(boolean proxy) {
        super(0);
        this.proxy = proxy;
    }
}
