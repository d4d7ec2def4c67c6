package unnamed;

import com.syrivio.rebuild.vpn.VpnRuntimeService;

/**
 * Two forms. A request (id, requestKey, backend, provider) is one connect for the tunnel queue. The
 * service's active slot (stateCallback, retryAction) holds the retry state: after a failure it
 * schedules the retry action, at once when automatic protocol choice falls back from WireGuard to
 * OpenVPN, otherwise with a delay that doubles per attempt while retries are enabled and the
 * service allows a reconnect. retryCancel drops a scheduled retry.
 */
public final class ConnectionSlot {
    static final long RETRY_DELAY_MS = 2000;

    public final String id;
    public final String requestKey;
    public final TunnelBackend backend;
    public final ConfigProvider provider;

    public final IndexedCallback stateCallback;
    public final ServiceAction retryAction;
    public Runnable retryCancel;
    public final RetryState retryState = new RetryState();

    public ConnectionSlot(String id, String requestKey, TunnelBackend backend, ConfigProvider provider) {
        this.id = id;
        this.requestKey = requestKey;
        this.backend = backend;
        this.provider = provider;
        this.stateCallback = null;
        this.retryAction = null;
    }

    public ConnectionSlot(IndexedCallback stateCallback, ServiceAction retryAction) {
        this.id = "";
        this.requestKey = "";
        this.backend = null;
        this.provider = null;
        this.stateCallback = stateCallback;
        this.retryAction = retryAction;
    }

    /** Active form, on the main thread. */
    public void onState(TunnelState state) {
        if (state.active) {
            retryState.attempts = 0;
        }
        if (state.phase != StatusCodes.FAILED || retryCancel != null || !retryState.enabled) {
            return;
        }
        VpnRuntimeService service = retryAction.service;
        ProtocolChoice choice = service.protocolSettings;
        long delay;
        if (choice.automatic && !choice.fallback) {
            choice.fallback = true;
            choice.protocol = "openvpn";
            delay = 0;
        } else if (service.shouldReconnect(state)) {
            delay = RETRY_DELAY_MS << Math.min(retryState.attempts, 5);
            retryState.attempts++;
        } else {
            return;
        }
        service.mainHandler.postDelayed(retryAction, delay);
        retryCancel = () -> service.mainHandler.removeCallbacks(retryAction);
    }
}
