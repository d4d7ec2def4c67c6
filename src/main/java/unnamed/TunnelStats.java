package unnamed;

/** The status of one tunnel session: its phase (StatusCodes). A new session starts idle. */
public final class TunnelStats {
    public final int phase;

    public TunnelStats() {
        this(StatusCodes.IDLE);
    }

    public TunnelStats(int phase) {
        this.phase = phase;
    }
}
