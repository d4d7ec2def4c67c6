/*
 * loadConfig finds the server by id in the application's current user snapshot and renders either
 * an OpenVPN client file or a WireGuard interface and peer file. It reads DNS, IPv6, transport and
 * allowed apps from the saved settings. For the no-argument form, the caller must set the public
 * context and events fields before start or stop. start registers events with the engine's status,
 * starts the engine's service from the main looper and reports CONNECTING. stop posts the engine's
 * STOP action and unregisters events.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.syrivio.main.Util.Utils;
import com.syrivio.main.model.Server;
import com.syrivio.rebuild.TeklanApplication;
import com.syrivio.rebuild.vpn.VpnRuntimeService;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Two roles. ServiceModule(service, 8) builds the tunnel configuration for a server from the saved
 * servers and the settings (OpenVPN transport, smart DNS, IPv6, allowed apps, the server
 * credentials); it keeps this device's WireGuard key for the current selection, which reset drops.
 * The no-argument form is the OpenVPN back end: it hands the configuration to the OpenVPN engine's
 * service and asks that service to stop; the engine's states come back through events.
 */
public final class ServiceModule implements TunnelBackend {
    private static final String CACHE = "tunnel_cache";

    public Context context;
    public TunnelEvents events;
    private VpnRuntimeService service;

    public ServiceModule() {
    }

    public ServiceModule(VpnRuntimeService service, int index) {
        this.service = service;
        this.context = service;
    }

    public ServerConfig loadConfig(String protocol, int serverId) {
        Server server = null;
        // The scan continues after a match, so with duplicate ids the last one wins; no match
        // leaves server null.
        for (ServerInfo info : ((TeklanApplication) service.getApplication()).core.snapshot().servers) {
            if (info.id == serverId) {
                server = info.server;
            }
        }
        String[] apps = Utils.readAllowedApps(context).toArray(new String[0]);
        // Sorting fixes the order, so ServerConfig.key stays the same for the same set of apps
        // however they were read.
        Arrays.sort(apps);
        if (server == null) {
            // An unknown id gives a configuration with empty text, not null.
            return new ServerConfig(protocol, "", apps);
        }
        String dns = Utils.readdns(context);
        // The setting holds addresses joined by '-': a value of "a-b" gives two entries, and an
        // empty setting gives none.
        String[] dnsServers = dns.isEmpty() ? new String[0] : dns.split("-");
        boolean ipv6 = Utils.readIpv6(context);
        StringBuilder text = new StringBuilder();
        if ("openvpn".equals(protocol)) {
            text.append("client\ndev tun\nproto ").append(Utils.readProto(context) ? "tcp" : "udp")
                    .append("\nremote ").append(server.GetIP()).append(' ').append(server.GetPort()).append('\n');
            for (String address : dnsServers) {
                text.append("dhcp-option DNS ").append(address).append('\n');
            }
            if (ipv6) {
                text.append("tun-ipv6\n");
            }
            text.append("<auth-user-pass>\n").append(Utils.readserveruser(context)).append('\n')
                    .append(Utils.readserverpassword(context)).append("\n</auth-user-pass>\n");
        } else {
            // In the WireGuard branch, privateKey() supplies the interface key. IPv6 adds a second
            // interface address and a ::/0 route to the peer.
            text.append("[Interface]\nPrivateKey = ").append(privateKey())
                    .append("\nAddress = 10.64.0.2/32").append(ipv6 ? ", fd00:64::2/128" : "").append('\n');
            if (dnsServers.length > 0) {
                text.append("DNS = ").append(TextUtils.join(", ", dnsServers)).append('\n');
            }
            // Leaving out IncludedApplications when the list is empty sends every app through the
            // tunnel.
            if (apps.length > 0) {
                text.append("IncludedApplications = ").append(TextUtils.join(", ", apps)).append('\n');
            }
            text.append("[Peer]\nPublicKey = ").append(server.GetPublicKey())
                    .append("\nAllowedIPs = 0.0.0.0/0").append(ipv6 ? ", ::/0" : "")
                    .append("\nEndpoint = ").append(server.GetIP()).append(':').append(server.GetPort()).append('\n');
        }
        return new ServerConfig(protocol, text.toString(), apps);
    }

    /**
     * Clearing the cache drops the stored private key, so the next WireGuard configuration
     * generates a new one.
     */
    public void reset() {
        context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit().clear().apply();
    }

    private String privateKey() {
        SharedPreferences cache = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
        String key = cache.getString("private_key", null);
        // Generated once from 32 random bytes, Base64-encoded without line breaks, and stored so
        // later configurations reuse it until reset.
        if (key == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            key = Base64.encodeToString(bytes, Base64.NO_WRAP);
            cache.edit().putString("private_key", key).apply();
        }
        return key;
    }

    @Override
    public int start(ServerConfig config) {
        // Registering before the service starts means no engine report from the start-up is
        // missed.
        VpnStatus.addStateListener(events);
        Intent intent = new Intent(context, OpenVPNService.class)
                .putExtra(OpenVPNService.EXTRA_CONFIG, config.text)
                .putExtra(OpenVPNService.EXTRA_APPS, config.apps);
        // start returns CONNECTING at once, and later phases reach the queue through TunnelEvents.
        new Handler(Looper.getMainLooper()).post(() -> context.startService(intent));
        return StatusCodes.CONNECTING;
    }

    @Override
    public void stop() {
        Intent intent = new Intent(context, OpenVPNService.class).setAction(OpenVPNService.STOP);
        new Handler(Looper.getMainLooper()).post(() -> context.startService(intent));
        // Removing the listener right after posting the stop means the engine's shutdown reports
        // no longer reach the queue, which publishes IDLE by itself in TunnelQueue.stop.
        VpnStatus.removeStateListener(events);
    }
}
