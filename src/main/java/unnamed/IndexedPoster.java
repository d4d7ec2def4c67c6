package unnamed;

import com.syrivio.rebuild.vpn.VpnRuntimeService;

/** 4: the VPN service's startup: auto-connect if it may, then settle the foreground state. */
public final class IndexedPoster implements Runnable {
    private final int index;
    private final VpnRuntimeService service;

    public IndexedPoster(int index, VpnRuntimeService service) {
        this.index = index;
        this.service = service;
    }

    @Override
    public void run() {
        if (index == 4) {
            service.tryAutoConnect();
            service.refreshState();
        }
    }
}
