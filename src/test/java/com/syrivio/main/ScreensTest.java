/*
 * Robolectric tests that drive each screen through its views and check both what is shown and what
 * ends up in preferences, read back through Utils. Tests that need an account call Host.signIn
 * first, which logs in against the local provider server and waits until three servers are stored.
 * Most tests build an activity with setup(), click its views, then idle the main looper or poll
 * with Host.waitFor where the result arrives off the main thread. The last test checks resource
 * ids pinned in public.xml against the generated R classes and the runtime resource table.
 */
package com.syrivio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.syrivio.main.Util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.blinkt.openvpn.core.VpnStatus;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * JUnit builds a new test instance for every test method, so each test gets a fresh Host whose
     * vpn and engine fields start out null.
     */
    private final Host host = new Host();

    /**
     * Pops the next recorded activity start, so repeated calls check the starts in the order they
     * happened; if nothing was started, the null intent makes the call throw instead of returning
     * a class name.
     */
    private static String startedClass(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void signInChecksFieldsAndStoresTheAccount() throws Exception {
        // Points the Utils login, lookup and speed URLs at the local server before the login
        // screen can send anything.
        Provider.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = login.findViewById(R.id.editEmail);
        EditText password = login.findViewById(R.id.editPassword);
        // With both fields empty, the click must put the required-field error on the email field.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.error_field_required), email.getError().toString());

        email.setText("demo@example.com");
        password.setText("wrong");
        login.findViewById(R.id.btnLogin).performClick();
        // The refusal arrives asynchronously as a toast, so poll for it; the login flag must still
        // be false afterwards.
        Host.waitFor(() -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Utils.readislogin(login));

        password.setText("demo123");
        login.findViewById(R.id.btnLogin).performClick();
        // A successful login shows up as a started activity, which is polled for. The stored user,
        // the expiry and the third server's city (index 2) come from the server's reply.
        Host.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), startedClass(login));
        assertTrue(Utils.readislogin(login));
        assertEquals("vpn-demo", Utils.readserveruser(login));
        assertEquals("2027-12-31", Utils.readexpiry(login));
        assertEquals("Amsterdam", Utils.readservers(login).get(2).GetCity());
    }

    @Test
    public void homeListsTheServersAndSavesTheTappedOne() throws Exception {
        // signIn has already stored three servers, which the adapter must show as three rows.
        host.signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.recycler_view);
        // Idling lets the RecyclerView lay out its rows; getChildAt returns only rows that are
        // already laid out.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Germany", ((TextView) list.getChildAt(0).findViewById(R.id.tv_country)).getText().toString());

        // Tapping the second row stores that server's IP in connection_data and its id, 2, in
        // rebuild_ui, and updates the home header. Only the tapped row gets a translucent white
        // ColorDrawable (alpha 50); row 0 keeps some other background.
        list.getChildAt(1).performClick();
        assertEquals("10.8.0.2", home.getSharedPreferences("connection_data", Context.MODE_PRIVATE).getString("ip", ""));
        assertEquals(2, home.getSharedPreferences("rebuild_ui", Context.MODE_PRIVATE).getInt("server_id", 0));
        assertEquals("United States", ((TextView) home.findViewById(R.id.tv_country_home)).getText().toString());
        assertEquals(Color.argb(50, 255, 255, 255),
                ((ColorDrawable) list.getChildAt(1).findViewById(R.id.ll_item).getBackground()).getColor());
        assertFalse(list.getChildAt(0).findViewById(R.id.ll_item).getBackground() instanceof ColorDrawable);

        // The settings icon must open SettingsActivity.
        home.findViewById(R.id.ivSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), startedClass(home));
    }

    @Test
    public void settingsShowTheAccountOpenEachScreenAndLogOut() throws Exception {
        host.signIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The expiry and email stored by signIn are shown here, the expiry with the "Expires: "
        // prefix.
        assertEquals("Expires: 2027-12-31", ((TextView) settings.findViewById(R.id.memExp)).getText().toString());
        assertEquals("demo@example.com", ((TextView) settings.findViewById(R.id.username)).getText().toString());

        // links and screens are parallel arrays: clicking links[i] must start screens[i], and each
        // check consumes that start before the next click.
        int[] links = {R.id.vpnButtonLL, R.id.speed_btn, R.id.viewLogsBtn, R.id.langbtn};
        Class<?>[] screens = {VpnSettings.class, SpeedTest.class, ViewLogsActivity.class, LanguageSelectActivity.class};
        for (int i = 0; i < links.length; i++) {
            settings.findViewById(links[i]).performClick();
            assertEquals(screens[i].getName(), startedClass(settings));
        }
        // The site button is checked only by the action of the intent it starts, not by its
        // target.
        settings.findViewById(R.id.site_btn).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());

        // Logout must start the login screen, clear the login flag and the stored username, and
        // finish settings.
        settings.findViewById(R.id.btnLogout).performClick();
        assertEquals(LoginActivity.class.getName(), startedClass(settings));
        assertFalse(Utils.readislogin(settings));
        assertEquals("", Utils.readusername(settings));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void vpnSettingsPersistEachSwitchAndShowTheSmartDns() {
        // This test needs no sign-in; every value it checks comes from local preferences.
        ActivityController<VpnSettings> controller = Robolectric.buildActivity(VpnSettings.class).setup();
        VpnSettings screen = controller.get();
        TextView dns = screen.findViewById(R.id.smartDNS);
        // With no DNS saved, the label reads "Off".
        assertEquals("Off", dns.getText().toString());

        ((SwitchCompat) screen.findViewById(R.id.vpn_protocol)).setChecked(true);
        ((SwitchCompat) screen.findViewById(R.id.adbswitch)).setChecked(true);
        ((SwitchCompat) screen.findViewById(R.id.switch1)).setChecked(true);
        ((SwitchCompat) screen.findViewById(R.id.ipv6Switch)).setChecked(true);
        // Each switch saves on its check change, with no save button. A true protocol flag is
        // labelled TCP.
        assertTrue(Utils.readProto(screen) && Utils.readAdBlocker(screen) && Utils.readautoStart(screen) && Utils.readIpv6(screen));
        assertEquals("VPN Protocol - TCP", ((TextView) screen.findViewById(R.id.protoText)).getText().toString());
        // from Android 9 boot start is hidden and refused
        SwitchCompat boot = screen.findViewById(R.id.bootSwitch);
        boot.setChecked(true);
        // One assert covers both the switch snapping back and nothing being stored.
        assertFalse(boot.isChecked() || Utils.readbootStart(screen));
        assertEquals(View.GONE, boot.getVisibility());

        // The DNS is written straight to preferences. The pause and resume show that the label is
        // read again on resume and is shown exactly as stored.
        Utils.savedns(screen, "1.1.1.1-1.0.0.1");
        controller.pause().resume();
        assertEquals("1.1.1.1-1.0.0.1", dns.getText().toString());
    }

    @Test
    public void smartDnsPresetInvalidAddressAndClear() {
        ActivitySmartDns screen = Robolectric.buildActivity(ActivitySmartDns.class).setup().get();
        EditText dns1 = screen.findViewById(R.id.dns1);
        EditText dns2 = screen.findViewById(R.id.dns2);
        // Idling runs the spinner's first selection callback, which must leave the stored DNS
        // empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", Utils.readdns(screen));

        ((Spinner) screen.findViewById(R.id.spinner3)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.1.1.1", dns1.getText().toString());
        assertEquals("1.1.1.1-1.0.0.1", Utils.readdns(screen));
        assertEquals(screen.getString(R.string.dns_setting_saved), ShadowToast.getTextOfLatestToast());

        // 300 is out of range for an IPv4 octet, so saving is refused with the valid-IP toast and
        // the stored value stays as it was.
        dns2.setText("300.1.1.1");
        screen.findViewById(R.id.saveBtn).performClick();
        assertEquals(screen.getString(R.string.valid_ip_req), ShadowToast.getTextOfLatestToast());
        assertEquals("1.1.1.1-1.0.0.1", Utils.readdns(screen));

        // Clear empties both the stored value and the fields.
        screen.findViewById(R.id.clrBtn).performClick();
        assertEquals("", Utils.readdns(screen));
        assertEquals("", dns1.getText().toString());
    }

    /** Chooses the language at this index on the language screen; returns the screen. */
    private static LanguageSelectActivity chooseLanguage(int index) {
        LanguageSelectActivity screen = Robolectric.buildActivity(LanguageSelectActivity.class).setup().get();
        screen.findViewById(R.id.languageBtn).performClick();
        // The dialog opened by the language button is the latest one. The item click selects the
        // entry at that index, the positive button confirms it, and idling lets the locale change
        // finish.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, index, index);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String logoutText() {
        // A fresh settings screen is built, so the logout label is resolved under whatever locale
        // is applied at the time of the call.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return ((TextView) settings.findViewById(R.id.btnLogout)).getText().toString();
    }

    @Test
    public void choosingGermanStoresAndAppliesIt() {
        // Before any choice, the current language reads English.
        assertEquals("English", ((TextView) Robolectric.buildActivity(LanguageSelectActivity.class).setup().get()
                .findViewById(R.id.curLang)).getText().toString());
        // Index 1 is German. It must be stored, applied to the resources' configuration and shown
        // by its own name.
        LanguageSelectActivity screen = chooseLanguage(1);
        assertEquals(Locale.GERMAN, Utils.readlanguage(screen));
        assertEquals("de", screen.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Deutsch", ((TextView) screen.findViewById(R.id.curLang)).getText().toString());
        // A screen created after the change shows German strings.
        assertEquals("Abmelden", logoutText());

        // Index 0 switches back to English.
        chooseLanguage(0);
        assertEquals("Log out", logoutText());
    }

    @Test
    public void speedTestShowsTheAddressAndADownloadSpeed() throws Exception {
        Provider.start();
        SpeedTest screen = Robolectric.buildActivity(SpeedTest.class).setup().get();
        TextView address = screen.findViewById(R.id.ipAddr);
        // The lookup endpoint answers with the caller's address, here the loopback one; it is
        // polled because the lookup finishes off the main thread.
        Host.waitFor(() -> address.getText().toString().equals("127.0.0.1"));

        // 1 MB sent in 16 chunks 60 ms apart arrives at no more than about 1.1 MB/s.
        HttpServer paced = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The full length, 16 × 65536 = 1,048,576 bytes, is declared up front. Each chunk is
        // flushed before the pause, so the client sees data arrive at a steady pace.
        paced.createContext("/paced", exchange -> {
            exchange.sendResponseHeaders(200, 16 * 65536);
            for (int chunk = 0; chunk < 16; chunk++) {
                exchange.getResponseBody().write(new byte[65536]);
                exchange.getResponseBody().flush();
                try { Thread.sleep(60); } catch (InterruptedException e) { break; }
            }
            exchange.close();
        });
        paced.start();
        // Switch the speed test to the paced endpoint only after the lookup has finished, so only
        // the download uses it.
        Utils.SpeedTestUrl = "http://127.0.0.1:" + paced.getAddress().getPort() + "/paced";
        Button button = screen.findViewById(R.id.testspeed);
        button.performClick();
        TextView speed = screen.findViewById(R.id.dltext);
        // The button text returning to its idle label marks the end of the test run.
        Host.waitFor(() -> button.getText().toString().equals("Test network speed"));
        paced.stop(0);
        // Accepts a number followed by B/s, KB/s or MB/s; the message shows the actual text if it
        // fails to match.
        Matcher shown = Pattern.compile("Download speed: ([0-9.]+) ([KM]?)B/s").matcher(speed.getText());
        assertTrue(speed.getText().toString(), shown.matches());
        // " KM".indexOf gives 0 for an empty unit, 1 for K and 2 for M, so the multiplier is 1,
        // 1024 or 1,048,576. For example, "900.5 KB/s" becomes 900.5 × 1024 = 922,112 B/s, below
        // the 1,572,864 limit.
        double bytesPerSecond = Double.parseDouble(shown.group(1)) * Math.pow(1024, " KM".indexOf(shown.group(2)));
        assertTrue(speed.getText().toString(), bytesPerSecond < 1.5 * 1024 * 1024);
    }

    @Test
    public void logsShowTheFilteredBufferAndCopyIt() {
        VpnStatus.logInfo("tunnel line one");
        VpnStatus.logInfo("visit vpnshop now");
        shadowOf(Looper.getMainLooper()).idle();
        ViewLogsActivity screen = Robolectric.buildActivity(ViewLogsActivity.class).setup().get();
        EditText log = screen.findViewById(R.id.logTxtView);
        assertTrue(log.getText().toString().contains("tunnel line one"));
        // The line containing "vpnshop" is left out of the shown text by the screen's filter.
        assertFalse(log.getText().toString().contains("vpnshop"));

        // A line logged while the screen is open appears at the end once the main looper runs.
        VpnStatus.logInfo("a later line");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log.getText().toString().endsWith("a later line"));

        screen.findViewById(R.id.copy_btn).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the whole shown text into the clipboard's first item.
        assertEquals(log.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void allowedAppsListTheInstalledAppsAndKeepTheChecked() {
        // Installs a minimal package through the shadow package manager so the list has a known
        // entry to find.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(browser);

        AllowedVpnApps screen = Robolectric.buildActivity(AllowedVpnApps.class).setup().get();
        ListView list = screen.findViewById(R.id.list);
        int position = 0;
        // A linear search for the package's row; if it is missing, the search runs off the end of
        // the adapter and the test fails with an exception.
        while (!((ApplicationInfo) list.getAdapter().getItem(position)).packageName.equals("com.example.browser")) {
            position++;
        }
        // The row view is built directly from the adapter, so no layout pass is needed.
        View row = list.getAdapter().getView(position, null, list);
        assertEquals("com.example.browser", ((TextView) row.findViewById(R.id.app_package)).getText().toString());
        // Checking the box must add the package to the stored allowed set.
        row.findViewById(R.id.chkbox).performClick();
        assertTrue(Utils.readAllowedApps(screen).contains("com.example.browser"));

        // A new screen reads the stored set back. The check reuses the same position, which relies
        // on the list order being the same across builds.
        AllowedVpnApps again = Robolectric.buildActivity(AllowedVpnApps.class).setup().get();
        ListView list2 = again.findViewById(R.id.list);
        assertTrue(((CheckBox) list2.getAdapter().getView(position, null, list2).findViewById(R.id.chkbox)).isChecked());
    }

    @Test
    public void everyPinnedResourceHasItsCommittedId() throws Exception {
        String pins = new String(Files.readAllBytes(Paths.get("src/main/res/values/public.xml")), StandardCharsets.UTF_8);
        // Captures the resource type, the name and the hex id from each public entry.
        Matcher pin = Pattern.compile("<public type=\"(\\w+)\" name=\"([\\w.]+)\" id=\"0x(\\w+)\"").matcher(pins);
        int count = 0;
        while (pin.find()) {
            // Parsing as long and then narrowing keeps the 32-bit pattern of an id with the top
            // bit set, where Integer.parseInt would throw.
            int id = (int) Long.parseLong(pin.group(3), 16);
            // R field names use underscores where resource names use dots.
            String field = pin.group(2).replace('.', '_');
            assertEquals(field, id, Class.forName("com.syrivio.main.R$" + pin.group(1)).getField(field).getInt(null));
            // Also checks that the id resolves back to the same package, type and name at runtime.
            assertEquals("com.syrivio.main:" + pin.group(1) + "/" + pin.group(2),
                    org.robolectric.RuntimeEnvironment.getApplication().getResources().getResourceName(id));
            count++;
        }
        // Requiring more than 100 matches keeps a broken pattern that matches nothing from passing
        // silently.
        assertTrue(count > 100);
    }
}
