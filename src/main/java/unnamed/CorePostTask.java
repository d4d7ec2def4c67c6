/*
 * Subscribes a listener to an AppCore: it sets the flag so accept delivers, then adds it to the
 * list notifyListeners walks. Only index 0 acts.
 */
package unnamed;

/** 0: registers a listener with the AppCore and lets it deliver. */
public final class CorePostTask implements Runnable {
    private final AppCore core;
    private final GuardedListener listener;
    private final int index;

    public CorePostTask(AppCore core, GuardedListener listener, int index) {
        this.core = core;
        this.listener = listener;
        this.index = index;
    }

    @Override
    public void run() {
        if (index == 0) {
            listener.active.set(true);
            core.listeners.add(listener);
        }
    }
}
