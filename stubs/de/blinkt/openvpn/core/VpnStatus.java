package de.blinkt.openvpn.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the OpenVPN library's VpnStatus: the app's one log buffer, which both tunnel back
 * ends write to, and the state reports of the OpenVPN engine stand-in. Log listeners hear of each
 * new line on the main thread, since they update views.
 */
public class VpnStatus {
    public interface LogListener {
        void newLog(LogItem logItem);
    }

    public interface StateListener {
        void updateState(String state, String message);
    }

    private static final int MAX_LINES = 1000;
    private static final List<LogItem> buffer = new ArrayList<>();
    private static final List<LogListener> logListeners = new CopyOnWriteArrayList<>();
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();

    public static synchronized LogItem[] getlogbuffer() {
        return buffer.toArray(new LogItem[0]);
    }

    public static void logInfo(String message) {
        LogItem item = new LogItem(message);
        synchronized (VpnStatus.class) {
            buffer.add(item);
            if (buffer.size() > MAX_LINES) {
                buffer.remove(0);
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            for (LogListener listener : logListeners) {
                listener.newLog(item);
            }
        });
    }

    public static void addLogListener(LogListener listener) {
        logListeners.add(listener);
    }

    public static void removeLogListener(LogListener listener) {
        logListeners.remove(listener);
    }

    public static void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void updateStateString(String state, String message) {
        logInfo("OpenVPN state " + state + (message.isEmpty() ? "" : ": " + message));
        for (StateListener listener : stateListeners) {
            listener.updateState(state, message);
        }
    }
}
