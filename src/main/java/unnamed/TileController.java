package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.IBinder;

import com.syrivio.rebuild.TeklanApplication;
import com.syrivio.rebuild.VpnTile;
import com.syrivio.rebuild.vpn.VpnRuntimeService;

/**
 * Binds the tile to the VPN service and toggles the tunnel: up pauses it; down, with VPN permission,
 * a signed-in user and a saved server, connects that server; otherwise the fallback runs. A click
 * before the binding connects is carried out once it does.
 */
public final class TileController {
    private final VpnTile tile;
    private final IndexedFunction fallback;
    private VpnRuntimeService service;
    private boolean connected;
    private boolean pending;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = binder instanceof RuntimeBinder ? ((RuntimeBinder) binder).service : null;
            connected = true;
            if (pending) {
                pending = false;
                toggle();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            connected = false;
        }
    };

    public TileController(VpnTile tile, IndexedFunction fallback) {
        this.tile = tile;
        this.fallback = fallback;
        tile.bindService(new Intent(tile, VpnRuntimeService.class), connection, Context.BIND_AUTO_CREATE);
    }

    void toggle() {
        if (!connected) {
            pending = true;
            return;
        }
        if (service != null && service.currentState.active) {
            service.pauseAutomation();
            return;
        }
        int serverId = tile.getSharedPreferences("rebuild_ui", Context.MODE_PRIVATE).getInt("server_id", -1);
        if (service != null && serverId >= 1 && VpnService.prepare(tile) == null
                && ((TeklanApplication) tile.getApplication()).core.snapshot().signedIn) {
            service.resumeConnection(serverId);
            return;
        }
        fallback.apply();
    }

    public void release() {
        tile.unbindService(connection);
        service = null;
        connected = false;
    }
}
