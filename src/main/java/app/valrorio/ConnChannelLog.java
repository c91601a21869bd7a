/*
 * Supplies the channel log message for ConnOverviewBuilder.setChannel, holding the value given at
 * construction; channel 2 gives "log connection overview c=2".
 */
package app.valrorio;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ConnChannelLog extends Lambda implements Function0 {

    public final int channel;

    public Object invoke() {
        return (new StringBuilder()).append("log connection overview c=").append(channel).toString();
    }

    public ConnChannelLog(int channel) {
        super(0);
        this.channel = channel;
    }
}
