package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrivio.rebuild.TeklanApplication;
import com.syrivio.rebuild.vpn.VpnRuntimeService;

import de.blinkt.openvpn.core.App;

/**
 * Hears the states the tunnel queue publishes. 11: the VPN service lets its active slot react (retry,
 * fallback), applies the state, shows a connecting or protected tunnel in its notification and
 * settles its foreground, on the main thread. 12: the application
 * mirrors it into the shared flags and keeps the selected location current.
 */
public final class IndexedCallback {
    private final int index;
    private final Object target;

    public IndexedCallback(int index, Object target) {
        this.index = index;
        this.target = target;
    }

    void accept(TunnelState state) {
        switch (index) {
            case 11:
                VpnRuntimeService service = (VpnRuntimeService) target;
                service.runOnMainThread(() -> {
                    service.activeConnection.onState(state);
                    service.applyState(state);
                    if (state.phase != StatusCodes.IDLE && state.phase != StatusCodes.FAILED) {
                        service.showStatus(VpnRuntimeService.statusTextFor(state.phase));
                    }
                    service.refreshState();
                });
                break;
            case 12:
                TeklanApplication application = (TeklanApplication) target;
                App.connection_status = StatusCodes.ordinal(state.phase);
                App.isStart = App.connection_status != 0;
                SharedPreferences selection = application.getSharedPreferences("rebuild_ui", Context.MODE_PRIVATE);
                application.selectedLocation = selection.getString("location", "");
                application.selectedFlag = selection.getString("location_flag", "");
                break;
            default:
                break;
        }
    }
}
