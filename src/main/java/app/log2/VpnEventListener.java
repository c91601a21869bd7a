/*
 * Callback contract for VPN events: a selected server, status updates with traffic, ping, IP and
 * packet loss, action changes, and a closing report. The closing report repeats the status fields
 * and adds start and end times and a close reason.
 */
package app.log2;

import com.miderex.sdk.exposed.model.Server;

public interface VpnEventListener {

    void onServerSelected(Server server);

    void onVpnStatusUpdate(
            Long upload,
            Long download,
            String duration,
            Integer ping,
            String ip,
            Integer packetLoss,
            Boolean specialFlag,
            long selectedFlag
    );

    void onActionChanged(String action);

    void onConnectionClosed(
            Long startTime,
            Long endTime,
            Long upload,
            Long download,
            String duration,
            Integer ping,
            String ip,
            Integer packetLoss,
            Boolean specialFlag,
            int closeReason,
            long selectedFlag
    );
}
