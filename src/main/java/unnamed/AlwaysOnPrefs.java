package unnamed;

import android.content.Context;

/** Whether the system runs this VPN as always-on, as last seen, in vpn_options. */
public final class AlwaysOnPrefs {
    public static void store(Context context, boolean alwaysOn) {
        context.getSharedPreferences("vpn_options", Context.MODE_PRIVATE).edit()
                .putBoolean("always_on", alwaysOn).apply();
    }

    public static boolean read(Context context, boolean fallback) {
        return context.getSharedPreferences("vpn_options", Context.MODE_PRIVATE)
                .getBoolean("always_on", fallback);
    }
}
