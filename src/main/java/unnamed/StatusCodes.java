package unnamed;

/**
 * Tunnel phases. Only IDLE (idle and allowed to auto-connect) and FAILED (stopped after a failure)
 * let the VPN service change its foreground state.
 */
public final class StatusCodes {
    public static final int IDLE = 1;
    public static final int CONNECTING = 2;
    public static final int CONNECTED = 3;
    public static final int FAILED = 7;

    /** The ordinal VpnRuntimeService.statusTextFor reads: 1 connecting, 2 protected, 0 otherwise. */
    public static int ordinal(int phase) {
        switch (phase) {
            case CONNECTING:
                return 1;
            case CONNECTED:
                return 2;
            default:
                return 0;
        }
    }
}
