/*
 * Copies the application's connection state and selected location onto the quick-settings tile. It
 * then reposts itself on the tile's main handler one interval later, as long as the tile's
 * listening flag is set. Once the flag is cleared, the chain ends after the current run.
 */
package unnamed;

import android.os.Build;
import android.service.quicksettings.Tile;

import com.syrivio.main.R;
import com.syrivio.rebuild.TeklanApplication;
import com.syrivio.rebuild.VpnTile;
import com.syrivio.rebuild.vpn.VpnRuntimeService;

/** Shows the tunnel state and the selected location on the tile, again every second while it listens. */
public final class TileRefresher implements Runnable {
    static final long INTERVAL_MS = 1000;
    private final VpnTile tile;

    public TileRefresher(VpnTile tile) {
        this.tile = tile;
    }

    @Override
    public void run() {
        Tile qsTile = tile.getQsTile();
        // Without a tile nothing is drawn, but the loop still reschedules.
        if (qsTile != null) {
            TeklanApplication application = (TeklanApplication) tile.getApplication();
            TunnelState state = application.connectionState;
            qsTile.setState(state.active ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            qsTile.setLabel(application.selectedLocation.isEmpty()
                    ? tile.getString(R.string.VPN) : application.selectedLocation);
            // Tile subtitles exist only from Android 10.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                qsTile.setSubtitle(tile.getString(VpnRuntimeService.statusTextFor(state.phase)));
            }
            qsTile.updateTile();
        }
        if (tile.listening) {
            tile.mainHandler.postDelayed(this, INTERVAL_MS);
        }
    }
}
