/*
 * Reads and writes the app's stored values in the app_settings SharedPreferences, and reads the
 * server list from the saved login response file. Each string or flag accessor maps to one key
 * through read/save or readFlag/saveFlag. A key never written reads as an empty string or false.
 * Saves use apply, so the change is visible at once and written to disk in the background.
 * writejson stores the raw response as login.json in the app's files directory, and readservers
 * parses its server array into Server objects.
 */
package com.syrivio.main.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syrivio.main.model.Server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's stored account, session and settings values, and the provider endpoints, which are
 * settings so that a run can point them at another server.
 */
public class Utils {

    /**
     * These fields are not final, so code elsewhere can reassign them; each reader gets whatever
     * value was last assigned.
     */
    public static String LoginUrl = "https://vpn-provider.example/login";
    public static String IpLookupUrl = "http://ip-api.com/json";
    public static String SpeedTestUrl = "http://ipv4.scaleway.testdebit.info/1G.iso";

    public static final String PREFS = "app_settings";
    public static final String KEY_LOGIN = "islogin";

    // the file the last login response was written to, for deletejson
    private static File jsonFile;

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both a missing ConnectivityManager and no active network give false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static String read(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    private static void save(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    private static boolean readFlag(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    private static void saveFlag(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String readusername(Context context) { return read(context, "username"); }

    public static void saveusername(Context context, String value) { save(context, "username", value); }

    public static String readpassword(Context context) { return read(context, "password"); }

    public static void savepassword(Context context, String value) { save(context, "password", value); }

    public static String readserveruser(Context context) { return read(context, "serveruser"); }

    public static void saveserveruser(Context context, String value) { save(context, "serveruser", value); }

    public static String readserverpassword(Context context) { return read(context, "serverpassword"); }

    public static void saveserverpassword(Context context, String value) { save(context, "serverpassword", value); }

    public static String readexpiry(Context context) { return read(context, "expiry"); }

    public static void saveexpiry(Context context, String value) { save(context, "expiry", value); }

    /** Smart DNS as "primary-secondary"; empty means none. */
    public static String readdns(Context context) { return read(context, "dns"); }

    public static void savedns(Context context, String value) { save(context, "dns", value); }

    public static boolean readislogin(Context context) { return readFlag(context, KEY_LOGIN); }

    public static void saveislogin(Context context, boolean value) { saveFlag(context, KEY_LOGIN, value); }

    public static boolean readRemember(Context context) { return readFlag(context, "remember"); }

    public static void saveRemember(Context context, boolean value) { saveFlag(context, "remember", value); }

    /** OpenVPN transport: true is TCP, false UDP. */
    public static boolean readProto(Context context) { return readFlag(context, "proto_tcp"); }

    public static void saveProto(Context context, boolean value) { saveFlag(context, "proto_tcp", value); }

    public static boolean readAdBlocker(Context context) { return readFlag(context, "adblocker"); }

    public static void saveAdBlocker(Context context, boolean value) { saveFlag(context, "adblocker", value); }

    /** Connect when the app opens. */
    public static boolean readautoStart(Context context) { return readFlag(context, "autostart"); }

    public static void saveautoStart(Context context, boolean value) { saveFlag(context, "autostart", value); }

    public static boolean readbootStart(Context context) { return readFlag(context, "bootstart"); }

    public static void savebootStart(Context context, boolean value) { saveFlag(context, "bootstart", value); }

    public static boolean readIpv6(Context context) { return readFlag(context, "ipv6"); }

    public static void saveIpv6(Context context, boolean value) { saveFlag(context, "ipv6", value); }

    /** Packages that go through the tunnel; empty means every app. */
    public static Set<String> readAllowedApps(Context context) {
        // getStringSet's returned set must not be modified, so it is copied; callers may then edit
        // the copy freely.
        return new HashSet<>(prefs(context).getStringSet("allowed_apps", new HashSet<>()));
    }

    public static void saveAllowedApps(Context context, Set<String> packages) {
        // A fresh copy is stored, so later edits to the caller's set do not change the value
        // handed to the editor.
        prefs(context).edit().putStringSet("allowed_apps", new HashSet<>(packages)).apply();
    }

    public static Locale readlanguage(Context context) {
        // With no stored tag the default is the tag of English; forLanguageTag turns the stored
        // tag back into a Locale.
        return Locale.forLanguageTag(prefs(context).getString("language", Locale.ENGLISH.toLanguageTag()));
    }

    public static void savelanguage(Context context, Locale locale) {
        prefs(context).edit().putString("language", locale.toLanguageTag()).apply();
    }

    /** Saves the whole login response, server list included. */
    public static void writejson(Context context, String json) {
        // The file is kept in a static field so deletejson removes the same file; each call
        // replaces the whole content.
        jsonFile = new File(context.getFilesDir(), "login.json");
        // A write failure is swallowed and the caller is not told.
        try (FileOutputStream out = new FileOutputStream(jsonFile)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    public static void deletejson() {
        if (jsonFile != null) {
            jsonFile.delete();
        }
    }

    /** The servers of the saved login response, in their order; empty when there is none. */
    public static List<Server> readservers(Context context) {
        List<Server> servers = new ArrayList<>();
        try {
            File file = new File(context.getFilesDir(), "login.json");
            // Any failure lands in the catch, and the servers parsed before it are kept. Such
            // failures include no file, bad JSON, no server array, or an item without city,
            // country, flag, server_ip or server_port. Example: with three items where the third
            // lacks server_port, two servers are returned. public_key uses optString, so a missing
            // key does not fail.
            JSONArray array = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    .getJSONArray("server");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                servers.add(new Server(item.getString("city"), item.getString("country"), item.getString("flag"),
                        item.getString("server_ip"), item.getString("server_port"), item.optString("public_key")));
            }
        } catch (Exception ignored) {
        }
        return servers;
    }
}
