package unnamed;

/** 20: makes the tunnel queue's states, one session each, stamped with the time. */
public final class IndexedFactory {
    public IndexedFactory(int index) {
    }

    TunnelState state(int phase, String serverId, FailureReason reason) {
        return new TunnelState(new TunnelStats(phase), serverId, System.currentTimeMillis(), 0L, 0L, reason);
    }
}
