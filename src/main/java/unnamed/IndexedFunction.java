package unnamed;

import com.syrivio.rebuild.VpnTile;

/** 15: what a tile click does when the tunnel cannot be toggled from the tile: open quick control. */
public final class IndexedFunction {
    private final int index;
    private final VpnTile tile;

    public IndexedFunction(int index, VpnTile tile) {
        this.index = index;
        this.tile = tile;
    }

    void apply() {
        if (index == 15) {
            VpnTile.openQuickControl(tile);
        }
    }
}
