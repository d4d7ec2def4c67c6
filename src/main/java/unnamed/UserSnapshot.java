package unnamed;

import java.util.List;

/** The signed-in user as the VPN service sees it, with the servers (ServerInfo) numbered 1..n. */
public final class UserSnapshot {
    public final boolean loading;
    public final boolean signedIn;
    public final List<ServerInfo> servers;

    public UserSnapshot(boolean loading, boolean signedIn, List<ServerInfo> servers) {
        this.loading = loading;
        this.signedIn = signedIn;
        this.servers = servers;
    }
}
