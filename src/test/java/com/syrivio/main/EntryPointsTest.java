/*
 * Robolectric tests of the quick-settings tile, the home-screen widget and the boot receiver,
 * driven through a shared Host fixture. ShadowVpnService.setPrepareResult sets what
 * VpnService.prepare returns: null means VPN permission is granted, and an intent means consent is
 * still needed. The tests check the application's published connection state and which activities
 * or services were started.
 */
package com.syrivio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import androidx.recyclerview.widget.RecyclerView;

import com.syrivio.rebuild.QuickControlActivity;
import com.syrivio.rebuild.TeklanApplication;
import com.syrivio.rebuild.VpnTile;
import com.syrivio.rebuild.VpnWidget;
import com.syrivio.rebuild.vpn.AutomationReceiver;
import com.syrivio.rebuild.vpn.VpnRuntimeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    /**
     * JUnit creates a new test instance for each test, so every test gets its own fixture.
     */
    private final Host host = new Host();

    private TeklanApplication application() {
        return (TeklanApplication) host.app;
    }

    private SharedPreferences selection() {
        return host.app.getSharedPreferences("rebuild_ui", Context.MODE_PRIVATE);
    }

    /** Plays the system's quick-settings service for the tile; returns what the tile asks it to open. */
    private static List<PendingIntent> quickSettings(TileService tile) throws Exception {
        List<PendingIntent> opened = new ArrayList<>();
        Class<?> type = Class.forName("android.service.quicksettings.IQSService");
        // A dynamic proxy implements the hidden IQSService interface. startActivity calls record
        // their PendingIntent argument, boolean methods answer false and all other methods answer
        // null.
        Object system = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("startActivity")) {
                opened.add((PendingIntent) args[1]);
            }
            return method.getReturnType() == boolean.class ? false : null;
        });
        // Set by reflection into TileService's private mService field, so the tile's calls reach
        // the proxy instead of a system service.
        Field service = TileService.class.getDeclaredField("mService");
        service.setAccessible(true);
        service.set(tile, system);
        return opened;
    }

    /** QuickControlActivity sets mainLaunching and opens HomeActivity; returns home, not yet created. */
    private ActivityController<HomeActivity> quickControlOpensHome(Intent intent) {
        QuickControlActivity quick = Robolectric.buildActivity(QuickControlActivity.class, intent).create().get();
        // mainLaunching must already be set when HomeActivity is built; the tile test shows that a
        // full home setup clears it again.
        assertTrue(application().mainLaunching);
        assertTrue(quick.isFinishing());
        Intent home = shadowOf(quick).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        return Robolectric.buildActivity(HomeActivity.class, home);
    }

    @Test
    public void tileClickConnectsPausesOrOpensQuickControl() throws Exception {
        host.signIn();
        ShadowVpnService.setPrepareResult(null);
        host.startVpn();
        selection().edit().putInt("server_id", 2).apply();
        VpnTile tile = Robolectric.buildService(VpnTile.class).create().get();
        List<PendingIntent> opened = quickSettings(tile);

        // With permission granted, a signed-in user and server 2 saved, the first click connects
        // server 2; the second click, with the tunnel up, pauses it.
        tile.onClick();
        host.settle();
        assertTrue(application().connectionState.active);
        assertEquals("2", application().connectionState.serverId);
        tile.onClick();
        host.settle();
        assertFalse(application().connectionState.active);

        // A non-null prepare result means consent is needed, so the click falls back and asks the
        // system to open one activity.
        ShadowVpnService.setPrepareResult(new Intent());
        tile.onClick();
        host.settle();
        assertFalse(application().connectionState.active);
        assertEquals(1, opened.size());
        // While still signed in, the home screen reached through quick control stays open after
        // full setup.
        assertFalse(quickControlOpensHome(shadowOf(opened.get(0)).getSavedIntent()).setup().get().isFinishing());
        assertFalse(application().mainLaunching);

        // signed out, the way in ends at sign-in
        Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.btnLogout).performClick();
        // Permission is granted again, but the user is signed out, so TileController's signed-in
        // check fails and the fallback opens a second activity.
        ShadowVpnService.setPrepareResult(null);
        tile.onClick();
        host.settle();
        assertEquals(2, opened.size());
        // Home is only created, not set up: it finishes at once and starts LoginActivity.
        HomeActivity home = quickControlOpensHome(shadowOf(opened.get(1)).getSavedIntent()).create().get();
        assertTrue(home.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tileShowsTheStateWhileListening() throws Exception {
        host.signIn();
        ShadowVpnService.setPrepareResult(null);
        selection().edit().putString("location", "New York, United States").apply();
        VpnRuntimeService vpn = host.startVpn();
        // Server 2 is connected on the service before any tile exists, so the refresh that starts
        // with listening finds it active.
        vpn.resumeConnection(2);
        host.settle();
        VpnTile tile = Robolectric.buildService(VpnTile.class).create().get();
        tile.onStartListening();
        Tile shown = tile.getQsTile();
        assertEquals(Tile.STATE_ACTIVE, shown.getState());
        assertEquals("New York, United States", shown.getLabel().toString());
        assertEquals("Protected", shown.getSubtitle().toString());

        vpn.disconnect();
        host.settle();
        // Advancing one second lets the repeating refresh pick up the new state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Tile.STATE_INACTIVE, shown.getState());
        // a choice on home shows while the tunnel is down
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((RecyclerView) home.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The label follows the location chosen on home even while the tunnel is down.
        assertEquals("Frankfurt, Germany", shown.getLabel().toString());

        // With listening stopped, the refresh chain ends, so the reconnect is never shown: the
        // tile still reads inactive five seconds later.
        tile.onStopListening();
        vpn.resumeConnection(2);
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Tile.STATE_INACTIVE, shown.getState());
    }

    @Test
    public void widgetTapOpensQuickControl() {
        AppWidgetManager manager = AppWidgetManager.getInstance(host.app);
        // Two widget instances; each toggle must open QuickControlActivity.
        int[] ids = shadowOf(manager).createWidgets(VpnWidget.class, R.layout.vpn_widget, 2);
        for (int id : ids) {
            shadowOf(manager).getViewFor(id).findViewById(R.id.widget_toggle).performClick();
            Intent started = shadowOf(host.app).getNextStartedActivity();
            assertEquals(QuickControlActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void bootRestoresTheTunnelOnlyForAutomationWithPermission() throws Exception {
        host.signIn();
        host.networks(NetworkCapabilities.TRANSPORT_WIFI);
        SharedPreferences options = host.app.getSharedPreferences("vpn_options", Context.MODE_PRIVATE);
        AutomationReceiver receiver = new AutomationReceiver();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);

        // Four receptions must start nothing: automation off, automation paused, a
        // package-replaced broadcast, and a boot without VPN permission. A single assertNull
        // afterwards covers all four, because any started service would be at the head of the
        // queue.
        ShadowVpnService.setPrepareResult(null);
        options.edit().putString("network_automation", "off").apply();
        receiver.onReceive(host.app, boot);
        options.edit().putString("network_automation", "any").putBoolean("automation_paused", true).apply();
        receiver.onReceive(host.app, boot);
        options.edit().putBoolean("automation_paused", false).apply();
        receiver.onReceive(host.app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        ShadowVpnService.setPrepareResult(new Intent());
        receiver.onReceive(host.app, boot);
        assertNull(shadowOf(host.app).getNextStartedService());

        ShadowVpnService.setPrepareResult(null);
        // With permission, automation on and unpaused, server 3 saved and the OpenVPN protocol
        // chosen, a boot sends the RESTORE action to the service.
        selection().edit().putInt("server_id", 3).apply();
        options.edit().putString("protocol", "openvpn").apply();
        receiver.onReceive(host.app, boot);
        Intent restore = shadowOf(host.app).getNextStartedService();
        assertEquals("com.syrivio.rebuild.RESTORE", restore.getAction());
        // Robolectric only records started services, so the test starts the service with the
        // recorded intent itself before settling.
        host.startVpn(restore);
        host.settle();
        assertTrue(application().connectionState.active);
        assertEquals("3", application().connectionState.serverId);
    }
}
