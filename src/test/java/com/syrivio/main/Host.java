package com.syrivio.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.EditText;

import com.syrivio.main.Util.Utils;
import com.syrivio.rebuild.vpn.VpnRuntimeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.function.BooleanSupplier;

import de.blinkt.openvpn.core.OpenVPNService;

/**
 * What Android would do for the app under test: deliver looper work and finished requests, run the
 * services the app starts, and sign in through the real sign-in screen.
 */
public final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    VpnRuntimeService vpn;
    ServiceController<OpenVPNService> engine;

    /** Idles the main looper until the condition holds, for up to 20 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Signs in with the stand-in's demo account through LoginActivity. */
    void signIn() throws Exception {
        Provider.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editEmail)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.editPassword)).setText("demo123");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> Utils.readservers(app).size() == 3);
        shadowOf(app).clearNextStartedActivities();
        settle();
    }

    /** Creates the VPN service as the system would and hands its binder to whoever binds it. */
    VpnRuntimeService startVpn() throws Exception {
        return startVpn(null);
    }

    /** As startVpn(), then delivers the start intent, if any. */
    VpnRuntimeService startVpn(Intent start) throws Exception {
        ServiceController<VpnRuntimeService> controller = Robolectric.buildService(VpnRuntimeService.class, start).create();
        vpn = start == null ? controller.get() : controller.startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VpnRuntimeService.class), vpn.onBind(new Intent()));
        settle();
        return vpn;
    }

    /** Gives every network these capabilities, with internet, and tells the registered callbacks. */
    void networks(int transport) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        for (Network network : connectivity.getAllNetworks()) {
            shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                callback.onCapabilitiesChanged(network, capabilities);
            }
        }
    }

    /** Runs what the app queued: the tunnel executor, the main looper and OpenVPN engine starts. */
    void settle() throws Exception {
        for (int round = 0; round < 6; round++) {
            if (vpn != null && !vpn.executor.isShutdown()) {
                vpn.executor.submit(() -> { }).get();
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent() != null
                        && intent.getComponent().getClassName().equals(OpenVPNService.class.getName())
                        && !OpenVPNService.START_SERVICE.equals(intent.getAction())) {
                    if (engine == null) {
                        engine = Robolectric.buildService(OpenVPNService.class).create();
                    }
                    engine.withIntent(intent).startCommand(0, round);
                }
            }
        }
    }
}
