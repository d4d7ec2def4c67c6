/*
 * Puts an IndexedConsumer behind an AtomicBoolean: CorePostTask sets it, CoreCancelTask clears it,
 * and accept drops snapshots while it is false.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/** Passes user changes on while its flag is set. */
public final class GuardedListener {
    final AtomicBoolean active;
    private final IndexedConsumer consumer;

    public GuardedListener(AtomicBoolean active, IndexedConsumer consumer) {
        this.active = active;
        this.consumer = consumer;
    }

    void accept(UserSnapshot snapshot) {
        if (active.get()) {
            consumer.accept(snapshot);
        }
    }
}
