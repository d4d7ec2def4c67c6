package de.blinkt.openvpn.core;

/**
 * Stand-in for the OpenVPN library's App class: only the static flags this app sets and reads.
 * connection_status is 0 when no tunnel is up or being set up; isStart is true while one is.
 */
public class App {
    public static volatile int connection_status = 0;
    public static volatile boolean isStart = false;
    public static boolean hasFile = false;
    public static boolean abortConnection = false;
}
