package unnamed;

import com.syrivio.rebuild.vpn.VpnRuntimeService;
import com.wireguard.android.backend.GoBackend;

import java.io.IOException;

/** The WireGuard back end: hands the configuration to the WireGuard engine, which answers at once. */
public final class WireGuardTunnel implements TunnelBackend {
    private final GoBackend engine = new GoBackend();
    private final String name;

    public WireGuardTunnel(VpnRuntimeService service) {
        this.name = service.getPackageName();
    }

    @Override
    public int start(ServerConfig config) throws IOException {
        engine.up(name, config.text);
        return StatusCodes.CONNECTED;
    }

    @Override
    public void stop() {
        engine.down(name);
    }
}
