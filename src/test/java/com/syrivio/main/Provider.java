package com.syrivio.main;

import com.sun.net.httpserver.HttpServer;
import com.syrivio.main.Util.Utils;

import provider.ProviderServer;

/** Runs the provider stand-in server once per test JVM and points the app's endpoint settings at it. */
public final class Provider {
    private static HttpServer server;

    public static synchronized void start() throws Exception {
        if (server == null) {
            server = ProviderServer.start("stubs/provider/provider-data.tsv", 0);
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Utils.LoginUrl = base + "/login";
        Utils.IpLookupUrl = base + "/json";
        Utils.SpeedTestUrl = base + "/download";
    }
}
