package unnamed;

/** Hands the configuration to the back end when the queue starts it, if the user still has that server. */
public final class ConfigProvider {
    private final ServerConfig config;
    private final AppCore core;
    private final int serverId;

    public ConfigProvider(ServerConfig config, AppCore core, int serverId) {
        this.config = config;
        this.core = core;
        this.serverId = serverId;
    }

    ServerConfig get() {
        UserSnapshot snapshot = core.snapshot();
        for (ServerInfo server : snapshot.servers) {
            if (server.id == serverId) {
                return config;
            }
        }
        return null;
    }
}
