package com.syrivio.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.syrivio.main.Util.Utils;
import com.syrivio.rebuild.vpn.VpnRuntimeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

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
        vpn = Robolectric.buildService(VpnRuntimeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VpnRuntimeService.class), vpn.onBind(new Intent()));
        settle();
        return vpn;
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
