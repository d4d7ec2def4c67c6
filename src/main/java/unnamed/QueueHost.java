package unnamed;

import com.syrivio.rebuild.vpn.VpnRuntimeService;

import de.blinkt.openvpn.core.VpnStatus;

/** The VPN service as the tunnel queue sees it: it logs each published state in the service's words. */
public final class QueueHost {
    private final VpnRuntimeService service;

    public QueueHost(VpnRuntimeService service) {
        this.service = service;
    }

    void log(TunnelState state) {
        VpnStatus.logInfo("Tunnel " + state.serverId + ": "
                + service.getString(VpnRuntimeService.statusTextFor(state.phase))
                + (state.reason == FailureReason.NONE ? "" : " (" + state.reason + ")"));
    }
}
