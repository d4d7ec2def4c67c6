/*
 * Static state shared between classes: login and app flags, login strings, a countdown, a usage
 * total and a preference key.
 */
package com.syrivio.main;

public class Data {

    // Login Details
    static boolean isConnectionDetails = false;
    static String FilePassword, FileUsername;

    static boolean isAppDetails = false;

    //Extras
    public static String StringCountDown;
    public static long LongDataUsage;
    static String PREF_USAGE = "daily_usage";
}
