/*
 * After boot, starts the VPN service with the RESTORE action only when network automation is set
 * to wifi or any, is not paused, and VPN permission is already granted.
 */
package com.syrivio.rebuild.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;

public final class AutomationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("vpn_options", Context.MODE_PRIVATE);
        if (prefs.getBoolean("automation_paused", false)) {
            return;
        }
        String automation = prefs.getString("network_automation", "off");
        // Any stored value other than wifi or any counts as off, so an unknown string never starts
        // the service.
        if (!"wifi".equals(automation) && !"any".equals(automation)) {
            automation = "off";
        }
        // A non-null prepare result means user consent is still needed, which a receiver cannot
        // show, so it stops here.
        if ("off".equals(automation) || VpnService.prepare(context) != null) {
            return;
        }
        Intent service = new Intent(context, VpnRuntimeService.class)
                .setAction("com.syrivio.rebuild.RESTORE");
        // A RuntimeException from starting the service is swallowed, so the boot restore is best
        // effort.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }
        } catch (RuntimeException ignored) {
        }
    }
}
