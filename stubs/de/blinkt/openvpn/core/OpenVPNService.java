package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the OpenVPN engine's service (the real one runs the native OpenVPN process). It takes
 * the configuration the app hands it in EXTRA_CONFIG and the apps in EXTRA_APPS, checks that the
 * configuration names a remote, a TCP or UDP transport and credentials, logs what it sets up to
 * VpnStatus and reports CONNECTED; a bad configuration is reported as EXITING. stopVPN (through the
 * binder or a STOP intent) or stopping the service reports NOPROCESS.
 */
public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_CONFIG = "de.blinkt.openvpn.CONFIG";
    public static final String EXTRA_APPS = "de.blinkt.openvpn.APPS";
    public static final String STOP = "de.blinkt.openvpn.STOP";

    public static volatile boolean abortConnectionVPN;

    private boolean running;

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            return OpenVPNService.this.stopVPN();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String config = intent == null ? null : intent.getStringExtra(EXTRA_CONFIG);
        if (intent != null && STOP.equals(intent.getAction())) {
            stopVPN();
        } else if (config != null) {
            start(config, intent.getStringArrayExtra(EXTRA_APPS));
        }
        return START_NOT_STICKY;
    }

    private void start(String config, String[] apps) {
        abortConnectionVPN = false;
        VpnStatus.updateStateString("CONNECTING", "");
        String remote = null;
        String proto = null;
        String user = "";
        String[] lines = config.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String[] words = lines[i].trim().split("\\s+");
            switch (words[0]) {
                case "remote":
                    remote = words.length == 3 && words[2].matches("\\d{1,5}") ? words[1] + ":" + words[2] : null;
                    break;
                case "proto":
                    proto = words.length == 2 && words[1].matches("tcp|udp") ? words[1].toUpperCase() : null;
                    break;
                case "dhcp-option":
                    VpnStatus.logInfo("DNS server " + words[words.length - 1]);
                    break;
                case "tun-ipv6":
                    VpnStatus.logInfo("IPv6 routed through the tunnel");
                    break;
                case "<auth-user-pass>":
                    user = i + 1 < lines.length ? lines[i + 1].trim() : "";
                    break;
                default:
                    break;
            }
        }
        for (String app : apps == null ? new String[0] : apps) {
            VpnStatus.logInfo("Allowed app " + app);
        }
        if (remote == null || proto == null || user.isEmpty()) {
            VpnStatus.updateStateString("EXITING", remote == null || proto == null
                    ? "configuration needs a remote and proto tcp or udp" : "no credentials");
            stopSelf();
            return;
        }
        running = true;
        VpnStatus.logInfo("Connecting to " + remote + " over " + proto + " as " + user);
        ProfileManager.connectedProfile = remote;
        VpnStatus.updateStateString("CONNECTED", remote);
    }

    public boolean stopVPN() {
        if (!running) {
            return false;
        }
        running = false;
        VpnStatus.updateStateString("NOPROCESS", "stopped");
        stopSelf();
        return true;
    }

    @Override
    public void onDestroy() {
        stopVPN();
        super.onDestroy();
    }
}
