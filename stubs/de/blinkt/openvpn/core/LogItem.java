package de.blinkt.openvpn.core;

import android.content.Context;

/**
 * Stand-in for the OpenVPN library's LogItem: one line of the log buffer.
 */
public class LogItem {
    private final String message;

    public LogItem(String message) {
        this.message = message;
    }

    public String getString(Context context) {
        return message;
    }
}
