/*
 * Robolectric tests of VpnRuntimeService: WireGuard and OpenVPN connections, fallback between
 * protocols, skipping a repeated request, retry delays, network-driven automation, always-on
 * starts and behaviour while signed out. Most tests sign in, make VpnService.prepare return null
 * (consent already given), start the service through Host.startVpn, and call Host.settle after
 * each action so the executor, the main looper and OpenVPN engine starts all run. Results are read
 * from the application's connectionState, the service's currentState, the foreground notification
 * text and counts of VpnStatus log lines. Log counts are compared with a count taken earlier in
 * the same test, so lines already in the buffer do not affect the result.
 */
package com.syrivio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.syrivio.main.Util.Utils;
import com.syrivio.rebuild.TeklanApplication;
import com.syrivio.rebuild.vpn.VpnRuntimeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.Arrays;

import de.blinkt.openvpn.core.App;
import de.blinkt.openvpn.core.VpnStatus;

import unnamed.FailureReason;

@RunWith(RobolectricTestRunner.class)
public class VpnRuntimeTest {
    private final Host host = new Host();

    /**
     * The preferences the service reads these settings from: protocol, auto_reconnect,
     * network_automation and automation_paused.
     */
    private SharedPreferences options() {
        return host.app.getSharedPreferences("vpn_options", Context.MODE_PRIVATE);
    }

    private String notificationText() {
        // Throws if the service never went to the foreground, because the notification is then
        // null.
        Notification notification = shadowOf(host.vpn).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private boolean tunnelUp() {
        // The tunnel counts as up while the application-wide connection state is active.
        return ((TeklanApplication) host.app).connectionState.active;
    }

    private static long logLines(String part) {
        // Counts buffered log lines whose text contains part.
        return Arrays.stream(VpnStatus.getlogbuffer()).filter(line -> line.getString(null).contains(part)).count();
    }

    @Test
    public void connectFromHomeOverWireGuardThenDisconnect() throws Exception {
        host.signIn();
        // A null prepare result means consent is already granted, so connecting can go ahead
        // without a permission screen.
        ShadowVpnService.setPrepareResult(null);
        host.startVpn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        host.settle();
        TextView status = home.findViewById(R.id.tv_status);
        // after sign-in the last server shows as selected; this one offers no WireGuard, so pick the first
        ((RecyclerView) home.findViewById(R.id.recycler_view)).getChildAt(0).performClick();

        // The notification reads "Connecting…" right after the click; only after settle runs the
        // queued work does it reach "Protected".
        home.findViewById(R.id.btn_connection).performClick();
        assertEquals("Connecting…", notificationText());
        host.settle();
        assertEquals("Protected", notificationText());
        assertEquals("Protected", status.getText().toString());
        assertTrue(tunnelUp());
        assertTrue(logLines("WireGuard: tunnel com.syrivio.main up, peer 10.8.0.1:1194") > 0);
        // while connected the settings overlay leaves the up arrow free
        VpnSettings settings = Robolectric.buildActivity(VpnSettings.class).setup().get();
        // Finds the toolbar's ImageButton (if there are several, the last one wins). The down and
        // up events are sent 5 px inside its top-left corner, so the touch lands on the button
        // itself.
        Toolbar toolbar = settings.findViewById(R.id.toolbar);
        int[] at = new int[2];
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).getLocationInWindow(at);
            }
        }
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            settings.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 5, at[1] + 5, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The screen finishing shows the touch reached the up button and was not taken by the
        // overlay.
        assertTrue(settings.isFinishing());

        // A second click on the same button disconnects and takes the service out of the
        // foreground.
        home.findViewById(R.id.btn_connection).performClick();
        host.settle();
        assertFalse(tunnelUp());
        assertEquals("Disconnected", status.getText().toString());
        assertTrue(shadowOf(host.vpn).isForegroundStopped());
    }

    @Test
    public void homeConnectsOnOpenWhenConnectOnAppLaunchIsOn() throws Exception {
        host.signIn();
        ShadowVpnService.setPrepareResult(null);
        Utils.saveautoStart(host.app, true);
        // Auto-start and server 1 are stored before HomeActivity is created, so opening home and
        // settling are enough to connect.
        host.app.getSharedPreferences("rebuild_ui", Context.MODE_PRIVATE).edit().putInt("server_id", 1).apply();
        host.startVpn();
        Robolectric.buildActivity(HomeActivity.class).setup();
        host.settle();
        assertTrue(tunnelUp());
    }

    @Test
    public void openVpnGetsTheServerAndTransportAndStopsOnLogout() throws Exception {
        host.signIn();
        ShadowVpnService.setPrepareResult(null);
        options().edit().putString("protocol", "openvpn").apply();
        Utils.saveProto(host.app, true);
        Utils.savedns(host.app, "9.9.9.9-149.112.112.112");
        host.startVpn().resumeConnection(2);
        host.settle();
        assertTrue(tunnelUp());
        // App.connection_status is 2 while connected here and 0 after logout.
        assertEquals(2, App.connection_status);

        ViewLogsActivity logs = Robolectric.buildActivity(ViewLogsActivity.class).setup().get();
        String shown = ((EditText) logs.findViewById(R.id.logTxtView)).getText().toString();
        assertTrue(shown.contains("Connecting to 10.8.0.2:443 over TCP as vpn-demo"));
        assertTrue(shown.contains("DNS server 149.112.112.112"));

        // Logout must stop the engine exactly once, which adds one NOPROCESS line.
        long stops = logLines("OpenVPN state NOPROCESS");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btnLogout).performClick();
        host.settle();
        assertFalse(tunnelUp());
        assertEquals(0, App.connection_status);
        assertEquals(stops + 1, logLines("OpenVPN state NOPROCESS"));
    }

    @Test
    public void automaticFallsBackToOpenVpnWhenWireGuardFails() throws Exception {
        host.signIn();
        ShadowVpnService.setPrepareResult(null);
        options().edit().putString("protocol", "automatic").apply();
        // Baseline for the WireGuard key refusal.
        long refused = logLines("PublicKey is not a 32-byte key");
        // Amsterdam offers no WireGuard key
        host.startVpn().resumeConnection(3);
        host.settle();
        assertEquals(refused + 1, logLines("PublicKey is not a 32-byte key"));
        assertTrue(logLines("Connecting to 10.8.0.3:1194 over UDP") > 0);
        assertTrue(tunnelUp());
    }

    @Test
    public void theRunningRequestIsSkippedAChangedSettingOrAMissingServerIsNot() throws Exception {
        host.signIn();
        ShadowVpnService.setPrepareResult(null);
        VpnRuntimeService vpn = host.startVpn();
        // The first request connects; the identical second request must not bring the tunnel up
        // again.
        vpn.resumeConnection(1);
        host.settle();
        long ups = logLines("WireGuard: tunnel com.syrivio.main up");
        vpn.resumeConnection(1);
        host.settle();
        assertEquals(ups, logLines("WireGuard: tunnel com.syrivio.main up"));

        // A changed DNS makes the same server id a new request, so exactly one more "up" line
        // appears, carrying the new DNS pair.
        Utils.savedns(host.app, "8.8.8.8-8.8.4.4");
        vpn.resumeConnection(1);
        host.settle();
        assertEquals(ups + 1, logLines("WireGuard: tunnel com.syrivio.main up"));
        assertTrue(logLines("DNS 8.8.8.8, 8.8.4.4") > 0);

        // Id 9 is not among the three stored servers, so the tunnel goes down with a CONFIG
        // failure.
        vpn.resumeConnection(9);
        host.settle();
        assertFalse(tunnelUp());
        assertEquals(FailureReason.CONFIG, vpn.currentState.reason);
    }

    @Test
    public void failedConnectionsRetryWithAGrowingDelayOnlyWhenAutoReconnectIsOn() throws Exception {
        host.signIn();
        ShadowVpnService.setPrepareResult(null);
        VpnRuntimeService vpn = host.startVpn();
        long refused = logLines("PublicKey is not a 32-byte key");
        // With auto_reconnect off, server 3 fails once and no retry is scheduled.
        vpn.resumeConnection(3);
        host.settle();
        assertEquals(refused + 1, logLines("PublicKey is not a 32-byte key"));
        assertFalse(vpn.currentState.retrying);

        // With auto_reconnect on, the failure sets retrying and notification 401 reads
        // "Reconnecting…".
        options().edit().putBoolean("auto_reconnect", true).apply();
        vpn.resumeConnection(3);
        host.settle();
        assertTrue(vpn.currentState.retrying);
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        assertEquals("Reconnecting…", shadowOf(notifications).getNotification(401).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
        // Each wait first idles one millisecond short, with no new attempt, then one more
        // millisecond, which triggers exactly one attempt. This shows retries at 2,000 ms and then
        // 4,000 ms, each delay doubling the previous one.
        long[] waits = {2000, 4000};
        for (long wait : waits) {
            long before = logLines("PublicKey is not a 32-byte key");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait - 1));
            host.settle();
            assertEquals(before, logLines("PublicKey is not a 32-byte key"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            host.settle();
            assertEquals(before + 1, logLines("PublicKey is not a 32-byte key"));
        }

        // disconnect cancels the pending retry: a full 60 s passes with no attempt and retrying
        // cleared.
        vpn.disconnect();
        long after = logLines("PublicKey is not a 32-byte key");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        host.settle();
        assertEquals(after, logLines("PublicKey is not a 32-byte key"));
        assertFalse(vpn.currentState.retrying);
    }

    @Test
    public void wifiAutomationConnectsTheSavedOrFirstServer() throws Exception {
        host.signIn();
        ShadowVpnService.setPrepareResult(null);
        host.startVpn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Automation is set to Wi-Fi after home is open; the Wi-Fi callbacks must make the service
        // connect and store server_id 1.
        options().edit().putString("network_automation", "wifi").apply();
        host.networks(NetworkCapabilities.TRANSPORT_WIFI);
        host.settle();
        assertTrue(tunnelUp());
        assertEquals(1, host.app.getSharedPreferences("rebuild_ui", Context.MODE_PRIVATE).getInt("server_id", 0));
        // home follows the service's choice
        assertEquals("Frankfurt", ((TextView) home.findViewById(R.id.tv_city_home)).getText().toString());
        RecyclerView list = home.findViewById(R.id.recycler_view);
        // Home highlights the service's server, row 0, and no other row.
        assertTrue(list.getChildAt(0).findViewById(R.id.ll_item).getBackground() instanceof ColorDrawable);
        assertFalse(list.getChildAt(1).findViewById(R.id.ll_item).getBackground() instanceof ColorDrawable);
        host.vpn.onDestroy();

        // With server 2 saved, a new service instance connects as soon as it starts. The Wi-Fi
        // capabilities set earlier are still in place, so no new network event is sent.
        host.app.getSharedPreferences("rebuild_ui", Context.MODE_PRIVATE).edit().putInt("server_id", 2).apply();
        host.startVpn();
        host.settle();
        assertTrue(tunnelUp());
        assertEquals("2", host.vpn.currentState.serverId);
    }

    @Test
    public void automationStaysIdleWhenPausedOnVpnOnlyNetworksOrWithoutPermission() throws Exception {
        host.signIn();
        // Paused automation: starting on Wi-Fi must not connect.
        options().edit().putString("network_automation", "any").putBoolean("automation_paused", true).apply();
        host.networks(NetworkCapabilities.TRANSPORT_WIFI);
        ShadowVpnService.setPrepareResult(null);
        host.startVpn();
        assertFalse(tunnelUp());
        host.vpn.onDestroy();

        options().edit().putBoolean("automation_paused", false).apply();
        // A non-null prepare result means consent is missing, so automation must not connect.
        ShadowVpnService.setPrepareResult(new Intent());
        host.startVpn();
        assertFalse(tunnelUp());
        host.vpn.onDestroy();

        ShadowVpnService.setPrepareResult(null);
        // A network with only VPN transport does not count, so nothing connects until a Wi-Fi
        // network is reported.
        host.networks(NetworkCapabilities.TRANSPORT_VPN);
        host.startVpn();
        assertFalse(tunnelUp());

        host.networks(NetworkCapabilities.TRANSPORT_WIFI);
        host.settle();
        assertTrue(tunnelUp());
    }

    @Test
    public void alwaysOnStartConnectsRefusesPauseAndRevokeDisconnects() throws Exception {
        host.signIn();
        ShadowVpnService.setPrepareResult(null);
        VpnRuntimeService vpn = host.startVpn();
        // A start intent carrying the VpnService interface action is how the system starts an
        // always-on VPN.
        vpn.onStartCommand(new Intent(VpnService.SERVICE_INTERFACE), 0, 1);
        // an always-on notification offers no Stop
        assertNull(shadowOf(vpn).getLastForegroundNotification().actions);
        // The pause request is ignored during always-on: the flag stays false and the tunnel still
        // comes up.
        vpn.pauseAutomation();
        assertFalse(options().getBoolean("automation_paused", false));
        host.settle();
        assertTrue(tunnelUp());

        // Revoking the VPN disconnects it.
        vpn.onRevoke();
        host.settle();
        assertFalse(tunnelUp());
    }

    @Test
    public void signedOutNothingConnectsAndAlwaysOnAsksToSignIn() throws Exception {
        // No signIn here, so there is no stored account.
        ShadowVpnService.setPrepareResult(null);
        VpnRuntimeService vpn = host.startVpn();
        // A plain resume request while signed out neither connects nor shows a foreground
        // notification.
        vpn.resumeConnection(1);
        host.settle();
        assertFalse(tunnelUp());
        assertNull(shadowOf(vpn).getLastForegroundNotification());

        // An always-on start while signed out stays disconnected but goes to the foreground with a
        // prompt to sign in.
        vpn.onStartCommand(new Intent(VpnService.SERVICE_INTERFACE), 0, 2);
        host.settle();
        assertFalse(tunnelUp());
        assertEquals("Sign in to connect", notificationText());
    }
}
