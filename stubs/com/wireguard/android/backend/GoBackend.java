package com.wireguard.android.backend;

import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the WireGuard engine (the real one is native code and not served). It reads a
 * wg-quick style configuration and checks it as the engine does before a tunnel comes up: a private
 * and a peer public key of 32 bytes each, an interface address and an endpoint host:port. A tunnel
 * that passes stays up until it is taken down; its lines go to VpnStatus.
 */
public final class GoBackend {
    private String tunnel;

    public synchronized void up(String name, String config) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String line : config.split("\n")) {
            int equals = line.indexOf('=');
            if (equals > 0) {
                values.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
        }
        checkKey(values.get("PrivateKey"), "PrivateKey");
        checkKey(values.get("PublicKey"), "PublicKey");
        String endpoint = values.get("Endpoint");
        if (values.get("Address") == null || endpoint == null || !endpoint.matches(".+:\\d{1,5}")) {
            throw new IOException("WireGuard: the configuration needs an Address and an Endpoint host:port");
        }
        tunnel = name;
        VpnStatus.logInfo("WireGuard: tunnel " + name + " up, peer " + endpoint
                + ", DNS " + values.getOrDefault("DNS", "none"));
    }

    public synchronized void down(String name) {
        if (name.equals(tunnel)) {
            tunnel = null;
            VpnStatus.logInfo("WireGuard: tunnel " + name + " down");
        }
    }

    private static void checkKey(String value, String field) throws IOException {
        try {
            if (value != null && Base64.getDecoder().decode(value).length == 32) {
                return;
            }
        } catch (IllegalArgumentException ignored) {
        }
        throw new IOException("WireGuard: " + field + " is not a 32-byte key");
    }
}
