package unnamed;

import com.syrivio.rebuild.vpn.VpnRuntimeService;

/** 1: a user change reaches the VPN service: sign-out disconnects, otherwise it may auto-connect. */
public final class IndexedConsumer {
    private final VpnRuntimeService service;
    private final int index;

    public IndexedConsumer(VpnRuntimeService service, int index) {
        this.service = service;
        this.index = index;
    }

    void accept(UserSnapshot snapshot) {
        if (index != 1) {
            return;
        }
        service.runOnMainThread(snapshot.signedIn ? new IndexedPoster(4, service) : new ServiceAction(service, 0));
    }
}
