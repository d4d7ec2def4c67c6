/*
 * With index 7, hands the queue's current state to the guarded callback, and any other index does
 * nothing. It reads queue.state, which the queue's executor writes.
 */
package unnamed;

/** 7: report the queue's state once, at startup. */
public final class QueueTask implements Runnable {
    private final TunnelQueue queue;
    private final GuardedCallback callback;
    private final int index;

    public QueueTask(TunnelQueue queue, GuardedCallback callback, int index) {
        this.queue = queue;
        this.callback = callback;
        this.index = index;
    }

    @Override
    public void run() {
        if (index == 7) {
            callback.deliver(queue.state);
        }
    }
}
