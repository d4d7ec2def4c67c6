/*
 * Turns each network availability, capability or loss event into one re-check posted to the VPN
 * service's main handler, so the service's auto-connect attempt and state refresh run there and
 * not on the callback's thread.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.syrivio.rebuild.vpn.VpnRuntimeService;

/** A network change may start automation: re-check on the main thread. */
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    private final VpnRuntimeService service;

    public NetworkWatcher(VpnRuntimeService service) {
        this.service = service;
    }

    @Override
    public void onAvailable(Network network) {
        // Index 4 is the only index IndexedPoster acts on, and all three events post it.
        service.mainHandler.post(new IndexedPoster(4, service));
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        service.mainHandler.post(new IndexedPoster(4, service));
    }

    @Override
    public void onLost(Network network) {
        service.mainHandler.post(new IndexedPoster(4, service));
    }
}
