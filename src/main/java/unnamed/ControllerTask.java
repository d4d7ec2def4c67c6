/*
 * Runs a tile action on its controller: only index 1 acts, calling toggle, and any other index
 * does nothing.
 */
package unnamed;

/** 1: a tile click: toggle the tunnel. */
public final class ControllerTask implements Runnable {
    private final TileController controller;
    private final int index;

    public ControllerTask(TileController controller, int index) {
        this.controller = controller;
        this.index = index;
    }

    @Override
    public void run() {
        if (index == 1) {
            controller.toggle();
        }
    }
}
