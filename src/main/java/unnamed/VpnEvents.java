package unnamed;

import android.content.Intent;
import android.net.VpnManager;
import android.net.VpnProfileState;

/** Reads the system's VPN manager events (Android 13 and later). */
public final class VpnEvents {
    public static boolean alwaysOnFrom(Intent intent) {
        VpnProfileState state = intent.getParcelableExtra(VpnManager.EXTRA_VPN_PROFILE_STATE);
        return state != null && state.isAlwaysOn();
    }
}
