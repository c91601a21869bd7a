/*
 * Supplies the node-count log message for ConnOverviewBuilder.setNodeCount, holding the value
 * given at construction; count 6 gives "log connection overview n=6".
 */
package app.valrorio;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ConnNodeLog extends Lambda implements Function0 {

    public final int nodeCount;

    public Object invoke() {
        return (new StringBuilder()).append("log connection overview n=").append(nodeCount).toString();
    }

    public ConnNodeLog(int nodeCount) {
        super(0);
        this.nodeCount = nodeCount;
    }
}
