/*
 * Turns a server chosen through ServerListener into a connect call. It also declares the connect,
 * disconnect, reconnect and state-observation operations that implementers provide. The default
 * onServerSelected ignores the Proxy in the triple. It builds a Server from the city's fields plus
 * the list entry's id, config and rating, and passes the city's three rates alongside.
 */
package app.log2;

import app.listener.ServerListener;

import com.miderex.core.model.Proxy;
import com.miderex.sdk.connection.model.CityWithOneServerVo;
import com.miderex.sdk.connection.model.ServersList;
import com.miderex.sdk.exposed.model.Server;

import kotlin.Triple;

import kotlinx.coroutines.channels.Channel;

public interface VpnConnector extends ServerListener {

    /**
     * Evaluated on every call, giving this interface's simple name for use as a log tag.
     */
    static String tag() {
        return VpnConnector.class.getSimpleName();
    }

    /**
     * The chosen server is connected to, with its city's rates.
     */
    @Override
    default void onServerSelected(Triple<Proxy, CityWithOneServerVo, ServersList.Server> selected) {
        CityWithOneServerVo city = selected.getSecond();
        ServersList.Server server = selected.getThird();
        connect(new Server(city.getCityId(), city.getCityName(), city.getNation(), city.getAbbreviation(),
                city.isPremium(), server.getServerId(), server.getConfig(), server.getRating()),
                city.getDropRate(), city.getErrorRate(), city.getTcpFailRate());
    }

    void connect(Server selected, Float dropRate, Float errorRate, Float tcpFailRate);

    void disconnect();

    void reconnect();

    void observeState(Channel<Boolean> state);
}
