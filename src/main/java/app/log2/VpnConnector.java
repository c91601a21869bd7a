package app.log2;

import com.miderex.sdk.exposed.model.Server;

import kotlinx.coroutines.flow.StateFlow;

/**
 * Contract for driving a VPN connection and observing its state.
 */
public interface VpnConnector {

    /**
     * The three Float values may be null.
     */
    void connect(Server selected, Float firstValue, Float secondValue, Float thirdValue);

    void disconnect();

    void reconnect();

    void observeState(StateFlow<Boolean> state);
}
