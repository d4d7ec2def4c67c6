/*
 * Unsubscribes a listener from an AppCore; only index 0 acts. It clears the flag first, then
 * removes the listener. When that flag is the listener's own, a notifyListeners already walking
 * its copy of the list stops delivering to it.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/** 0: stops a listener delivering and removes it from the AppCore. */
public final class CoreCancelTask implements Runnable {
    private final AppCore core;
    private final AtomicBoolean active;
    private final GuardedListener listener;
    private final int index;

    public CoreCancelTask(AppCore core, AtomicBoolean active, GuardedListener listener, int index) {
        this.core = core;
        this.active = active;
        this.listener = listener;
        this.index = index;
    }

    @Override
    public void run() {
        if (index == 0) {
            active.set(false);
            core.listeners.remove(listener);
        }
    }
}
