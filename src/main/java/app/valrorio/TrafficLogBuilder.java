/*
 * Fills a RealTimeTrafficLog through chained setters and returns it from build, which first runs
 * the end action passed to the constructor. complete only stamps the current SessionManager id
 * onto the log.
 */
package app.valrorio;

import com.miderex.core.model.RealTimeTrafficLog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class TrafficLogBuilder {

    public final Function0<Unit> endAction;

    public RealTimeTrafficLog log;

    public TrafficLogBuilder(Function0<Unit> endAction) {
        this.endAction = endAction;

        // Every one of the six constructor arguments starts as null until its setter runs.
        this.log = new RealTimeTrafficLog(null, null, null, null, null, null);
    }

    public final TrafficLogBuilder setSessionId(String sessionId ) {
        log.setSessionId(sessionId);
        return this;
    }

    public final TrafficLogBuilder setCityId( int cityId ) {
        log.setCityId(cityId);
        return this;
    }

    public final TrafficLogBuilder setVpsId( int vpsId ) {
        log.setVpsId(vpsId);
        return this;
    }

    public final TrafficLogBuilder setAutoMode(int autoMode ) {
        log.setAuto(autoMode);
        return this;
    }

    public final TrafficLogBuilder setProxyAll(boolean proxyAll ) {
        // Stored inverted: true becomes 0 and false becomes 1, matching the p value in both
        // overview builders.
        log.setProxyAll((proxyAll) ? 0 : 1);
        return this;
    }

    public final TrafficLogBuilder setConnectCount(int count ) {
        log.setConnectCount(count);
        return this;
    }

    /**
     * Only copies the current session id into the log; it neither runs the end action nor returns
     * the log.
     */
    public final void complete () {
          setSessionId(SessionManager.INSTANCE.getSessionId());
    }

    /**
     * Runs the end action and then returns the same log instance, so setter calls made afterwards
     * still change the object the caller holds.
     */
    public final RealTimeTrafficLog build() {
        Function0<Unit> action = this.endAction;
        action.invoke();
        return this.log;
    }
}
