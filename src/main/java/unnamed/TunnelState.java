package unnamed;

/** A published tunnel state: the session, the server id, when it began, bytes in and out, and why it ended. */
public final class TunnelState {
    public final TunnelStats stats;
    public final String serverId;
    public final long since;
    public final long received;
    public final long sent;
    public final FailureReason reason;
    public final int phase;
    /** The tunnel is up. */
    public final boolean active;
    /** A retry is pending. */
    public final boolean retrying;

    public TunnelState(TunnelStats stats, String serverId, long since, long received, long sent,
                       FailureReason reason) {
        this.stats = stats;
        this.serverId = serverId;
        this.since = since;
        this.received = received;
        this.sent = sent;
        this.reason = reason;
        this.phase = stats.phase;
        this.active = phase == StatusCodes.CONNECTED;
        this.retrying = false;
    }

    public TunnelState(TunnelState state, boolean retrying) {
        this.stats = state.stats;
        this.serverId = state.serverId;
        this.since = state.since;
        this.received = state.received;
        this.sent = state.sent;
        this.reason = state.reason;
        this.phase = state.phase;
        this.active = state.active;
        this.retrying = retrying;
    }
}
