package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/** Passes on the first state it is given and no other. */
public final class GuardedCallback {
    private final AtomicBoolean delivered;
    private final IndexedListener listener;

    public GuardedCallback(AtomicBoolean delivered, IndexedListener listener) {
        this.delivered = delivered;
        this.listener = listener;
    }

    void deliver(TunnelState state) {
        if (delivered.compareAndSet(false, true)) {
            listener.onReport(state);
        }
    }
}
