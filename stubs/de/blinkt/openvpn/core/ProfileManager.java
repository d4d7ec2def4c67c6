package de.blinkt.openvpn.core;

import android.content.Context;

/**
 * Stand-in for the OpenVPN library's ProfileManager: it only remembers which remote the engine
 * stand-in reported connected, until the app marks that profile disconnected.
 */
public class ProfileManager {
    public static volatile String connectedProfile;

    public static void setConntectedVpnProfileDisconnected(Context context) {
        connectedProfile = null;
    }
}
