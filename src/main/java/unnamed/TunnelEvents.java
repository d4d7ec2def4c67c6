/*
 * Maps the OpenVPN engine's state names to queue phases and hands each report to the tunnel
 * queue's executor. Each report is tagged with the OpenVPN launcher as its source, so the queue
 * ignores it unless that back end is running.
 */
package unnamed;

import com.syrivio.rebuild.vpn.VpnRuntimeService;

import de.blinkt.openvpn.core.VpnStatus;

/** Carries the OpenVPN engine's state reports to the service's tunnel queue. */
public final class TunnelEvents implements VpnStatus.StateListener {
    private final VpnRuntimeService service;

    public TunnelEvents(VpnRuntimeService service) {
        this.service = service;
    }

    @Override
    public void updateState(String state, String message) {
        int phase;
        switch (state) {
            case "CONNECTED":
                phase = StatusCodes.CONNECTED;
                break;
            case "EXITING":
                phase = StatusCodes.FAILED;
                break;
            case "NOPROCESS":
                phase = StatusCodes.IDLE;
                break;
            // Any other engine state counts as CONNECTING, which report drops when the queue is
            // already in that phase.
            default:
                phase = StatusCodes.CONNECTING;
                break;
        }
        TunnelQueue queue = service.connectionQueue;
        // Once the service is destroyed, reports are dropped instead of queued.
        if (!service.destroyed) {
            queue.executor.execute(() -> queue.report(service.openVpnLauncher, phase,
                    phase == StatusCodes.FAILED ? FailureReason.ENGINE : FailureReason.NONE));
        }
    }
}
