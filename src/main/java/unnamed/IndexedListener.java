package unnamed;

import com.syrivio.rebuild.vpn.VpnRuntimeService;

/** 1: the tunnel queue's startup report: the VPN service applies it, then may auto-connect. */
public final class IndexedListener {
    private final int index;
    private final VpnRuntimeService service;

    public IndexedListener(int index, VpnRuntimeService service) {
        this.index = index;
        this.service = service;
    }

    void onReport(TunnelState state) {
        if (index != 1) {
            return;
        }
        service.runOnMainThread(() -> {
            service.applyState(state);
            new IndexedPoster(4, service).run();
        });
    }
}
