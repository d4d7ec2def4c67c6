/*
 * Builds the VPN service's ongoing status notification and first registers its low-importance
 * channel where channels exist. The text comes from the caller's string resource. A tap launches
 * the app's launcher activity. When always-on is off, a Stop action sends the STOP action back to
 * the VPN service.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.syrivio.main.R;
import com.syrivio.rebuild.vpn.VpnRuntimeService;

/** The VPN service's ongoing notification: its state, a tap opens the app, Stop unless always-on. */
public final class Notifications {
    private static final String CHANNEL = "vpn_status";

    public static Notification build(Context context, int textRes, boolean alwaysOn) {
        // Channels exist only from Android 8. Creating one that already exists does not fail, so
        // this can run on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    context.getString(R.string.channel_name_status), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(context.getString(R.string.channel_description_status));
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // Android 12 and later require a mutability flag on pending intents. FLAG_UPDATE_CURRENT
        // makes a matching pending intent take the new intent's extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_vpn_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(textRes))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, flags));
        if (!alwaysOn) {
            Intent stop = new Intent(context, VpnRuntimeService.class).setAction("com.syrivio.rebuild.STOP");
            // Request code 1 keeps the service pending intent apart from the request code 0
            // activity one.
            builder.addAction(0, context.getString(R.string.stop), PendingIntent.getService(context, 1, stop, flags));
        }
        return builder.build();
    }
}
