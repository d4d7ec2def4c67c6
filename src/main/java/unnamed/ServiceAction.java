package unnamed;

import com.syrivio.rebuild.vpn.VpnRuntimeService;

/** 0: disconnect (VPN permission revoked, or signed out). 3: the retry is due: reconnect the active server. */
public final class ServiceAction implements Runnable {
    public final VpnRuntimeService service;
    private final int index;

    public ServiceAction(VpnRuntimeService service, int index) {
        this.service = service;
        this.index = index;
    }

    @Override
    public void run() {
        switch (index) {
            case 0:
                service.disconnect();
                break;
            case 3:
                service.activeConnection.retryCancel = null;
                service.startConnection(service.activeServerId, true);
                break;
            default:
                break;
        }
    }
}
