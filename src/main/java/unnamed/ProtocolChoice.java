package unnamed;

/** The protocol of the current attempt; with automatic, fallback is set once WireGuard gave way to OpenVPN. */
public final class ProtocolChoice {
    public String protocol;
    public boolean automatic;
    public boolean fallback;
}
