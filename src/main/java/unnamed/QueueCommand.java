package unnamed;

/** 0: connect the slot's request. 1: reconnect it even if it is the running one. */
public final class QueueCommand implements Runnable {
    private final TunnelQueue queue;
    private final ConnectionSlot slot;
    private final int index;

    public QueueCommand(TunnelQueue queue, ConnectionSlot slot, int index) {
        this.queue = queue;
        this.slot = slot;
        this.index = index;
    }

    @Override
    public void run() {
        queue.connect(slot, index == 1);
    }
}
