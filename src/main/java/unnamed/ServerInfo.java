package unnamed;

import com.syrivio.main.model.Server;

/** A saved server with its number in the list (from 1) and its flag drawable name. */
public final class ServerInfo {
    public final int id;
    public final String flag;
    public final Server server;

    public ServerInfo(int id, Server server) {
        this.id = id;
        this.flag = server.GetImage();
        this.server = server;
    }

    public String locationName() {
        return server.GetCity() + ", " + server.GetCountry();
    }
}
