/*
 * Runs TunnelQueue.stop when its index is 1 and does nothing for any other index; it belongs on
 * the queue's executor.
 */
package unnamed;

/** 1: stop the running tunnel. */
public final class QueueAction implements Runnable {
    private final TunnelQueue queue;
    private final int index;

    public QueueAction(TunnelQueue queue, int index) {
        this.queue = queue;
        this.index = index;
    }

    @Override
    public void run() {
        if (index == 1) {
            queue.stop();
        }
    }
}
