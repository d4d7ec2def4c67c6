package unnamed;

/** Hears each tunnel state the VPN service applies, on the main thread. */
public interface StateListener {
    void onStateChanged(TunnelState state);
}
