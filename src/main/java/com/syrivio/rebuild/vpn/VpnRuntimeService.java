/*
 * VPN service that decides when to connect, builds connection requests and publishes tunnel state.
 * Connection work goes through a TunnelQueue, state changes go through applyState to listeners and
 * the application, and refreshState decides whether the foreground notification stays.
 * tryAutoConnect gates automatic starts on permission, app flags, the idle phase, always-on and
 * the automation options in the vpn_options preferences. onCreate must run first, since it creates
 * the connection slot, queue, launchers and connectivity manager the other methods use; onDestroy
 * marks the service destroyed and tears them down.
 */
package com.syrivio.rebuild.vpn;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.syrivio.main.R;
import com.syrivio.rebuild.TeklanApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AlwaysOnPrefs;
import unnamed.AppCore;
import unnamed.ConfigProvider;
import unnamed.ConnectionSlot;
import unnamed.CoreCancelTask;
import unnamed.CorePostTask;
import unnamed.CoreTask;
import unnamed.FailureReason;
import unnamed.GlobalHooks;
import unnamed.GuardedCallback;
import unnamed.GuardedListener;
import unnamed.IndexedCallback;
import unnamed.IndexedConsumer;
import unnamed.IndexedFactory;
import unnamed.IndexedListener;
import unnamed.IndexedPoster;
import unnamed.IndexedRunnable;
import unnamed.NetworkWatcher;
import unnamed.Notifications;
import unnamed.OptionsListener;
import unnamed.ProtocolChoice;
import unnamed.QueueAction;
import unnamed.QueueCommand;
import unnamed.QueueHost;
import unnamed.QueueTask;
import unnamed.RetryState;
import unnamed.RuntimeBinder;
import unnamed.ServerConfig;
import unnamed.ServerInfo;
import unnamed.ServiceAction;
import unnamed.ServiceModule;
import unnamed.StateListener;
import unnamed.StatusCodes;
import unnamed.TunnelBackend;
import unnamed.TunnelEvents;
import unnamed.TunnelQueue;
import unnamed.TunnelState;
import unnamed.TunnelStats;
import unnamed.UserSnapshot;
import unnamed.VpnEvents;
import unnamed.WireGuardTunnel;

public final class VpnRuntimeService extends VpnService {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single-thread executor, so tasks submitted to it run one at a time in submission order; it
     * is handed to the TunnelQueue in onCreate and shut down in onDestroy.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public WireGuardTunnel wireGuardLauncher;
    public ServiceModule openVpnLauncher;

    public TunnelQueue connectionQueue;

    /**
     * Holds -1 until connectToServer records a server.
     */
    public int activeServerId = -1;
    public final ProtocolChoice protocolSettings = new ProtocolChoice();

    {
        // WireGuard is the default protocol
        protocolSettings.protocol = "wireguard";
    }

    /**
     * onCreate replaces cleanupTask with a task built on the same flag and listener as the user
     * refresh it posts to the core; onDestroy runs whichever is set.
     */
    public Runnable cleanupTask = new IndexedRunnable(3);
    public Runnable disconnectTask = new IndexedRunnable(3);

    public SharedPreferences prefs;

    public final OptionsListener prefsChangeListener = new OptionsListener(this);

    public ConnectionSlot activeConnection;
    public final ArrayList<StateListener> stateListeners = new ArrayList<>();
    public TunnelState currentState = new TunnelState(new TunnelStats(), "", 0L, 0L, 0L, FailureReason.NONE);
    /**
     * Resource id of the text now in the foreground notification, or -1 when none; showStatus
     * compares against it to skip repeated startForeground calls.
     */
    public int notificationTextRes = -1;

    public boolean destroyed;
    public boolean foregroundStarted;
    public int lastErrorCode;
    /**
     * When set, shouldReconnect allows a reconnect without always-on or auto_reconnect;
     * connectToServer and disconnect clear it.
     */
    public boolean userRequested;
    /**
     * Last always-on value taken from a system event or an external start, passed to
     * AlwaysOnPrefs.read when no live check is possible.
     */
    public boolean alwaysOnEnabled;
    public boolean restarting;
    /**
     * When set, tryAutoConnect skips the automation network check; tryAutoConnect and disconnect
     * clear it.
     */
    public boolean connectAttempted;
    /**
     * When set, the next refreshState in an idle or failed phase posts one core task and clears
     * it.
     */
    public boolean pendingUiRefresh;

    public ConnectivityManager connectivity;

    public boolean networkCallbackRegistered;

    public final IndexedPoster startupTask = new IndexedPoster(4,
            this);

    public final NetworkWatcher networkCallback = new NetworkWatcher(this);

    /**
     * Maps the phase ordinal to notification text: 1 is connecting, 2 to 4 are protected, and 0,
     * 5, 6 or any other value read as disconnected.
     */
    public static int statusTextFor(int phase) {
        switch (StatusCodes.ordinal(phase)) {
            case 1:
                return R.string.connecting;
            case 2:
            case 3:
            case 4:
                return R.string.protected_status;
            case 0:
            case 5:
            case 6:
            default:
                return R.string.disconnected;
        }
    }

    /**
     * Connects only when every gate passes: not destroyed, permission held, app neither locked nor
     * opening its main screen, idle phase, and either always-on or an automation-eligible network.
     * Each gate that fails returns silently.
     */
    public void tryAutoConnect() {
        if (destroyed) {
            return;
        }
        if (VpnService.prepare(this) != null) {
            return;
        }
        if (((TeklanApplication) getApplication()).locked || ((TeklanApplication) getApplication()).mainLaunching) {
            return;
        }
        boolean alwaysOn = isAlwaysOnEnabled();
        if (currentState.phase != StatusCodes.IDLE) {
            return;
        }
        // Shows the notification before the remaining gates, so an eligible service is already
        // foreground even if a later check returns.
        if (alwaysOn || shouldAutoStart()) {
            showStatus(alwaysOn ? R.string.managed_connection : R.string.disconnected);
        }
        // Without always-on, some non-VPN network must match the automation mode; for example mode
        // wifi with only cellular up returns here.
        if (!alwaysOn && !connectAttempted) {
            boolean trusted = false;
            for (Network candidate : connectivity.getAllNetworks()) {
                if (isAutomationNetwork(candidate)) {
                    trusted = true;
                    break;
                }
            }
            if (!trusted) {
                return;
            }
        }
        // While the core is loading or signed out nothing connects; under always-on the
        // notification asks the user to sign in.
        UserSnapshot snapshot = ((TeklanApplication) getApplication()).core.snapshot();
        if (snapshot.loading || !snapshot.signedIn) {
            if (alwaysOn) {
                showStatus(R.string.sign_in);
            }
            return;
        }
        SharedPreferences preferences = getSharedPreferences("rebuild_ui", Context.MODE_PRIVATE);
        int selected = -1;
        boolean matched = false;
        for (ServerInfo server : snapshot.servers) {
            if (server.id == preferences.getInt("server_id", -1)) {
                selected = server.id;
                matched = true;
                break;
            }
        }
        // If the saved server is missing, the first listed server becomes the selection and is
        // saved with its location and flag; an empty list stops here.
        if (!matched) {
            if (!snapshot.servers.isEmpty()) {
                ServerInfo first = snapshot.servers.get(0);
                new ServiceModule(this, 8).reset();
                preferences.edit()
                        .putInt("server_id", first.id)
                        .putString("location", first.locationName())
                        .putString("location_flag", first.flag)
                        .apply();
                selected = first.id;
            } else {
                return;
            }
        }
        if (selected < 1) {
            return;
        }
        // A visible VPN network while the current state is not active stops the attempt, so no
        // connect starts over an existing VPN.
        if (hasVisibleVpnNetwork() && !currentState.active) {
            return;
        }
        // connectToServer must run first: it resets retries and reloads protocolSettings, which
        // startConnection reads to pick the config.
        connectAttempted = false;
        connectToServer(selected);
        startConnection(selected, false);
    }

    /**
     * True once any network carries the VPN transport; running past the end throws an IOException
     * that is caught, leaving false, so an empty list also yields false.
     */
    private boolean hasVisibleVpnNetwork() {
        boolean result = false;
        try {
            ConnectivityManager manager =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = manager.getAllNetworks();
            int count = networks.length;
            for (int index = 0; ; index++) {
                if (index >= count) {
                    throw new IOException("VPN network unavailable");
                }
                Network network = networks[index];
                NetworkCapabilities info = manager.getNetworkCapabilities(network);
                if (info != null && info.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    result = true;
                    break;
                }
            }
        } catch (IOException ignored) {
        }
        return result;
    }

    /**
     * Prepares a fresh connect without starting it: cancels a pending retry, re-enables retries
     * with zero attempts, records the server and reloads the protocol. Stored values other than
     * openvpn or automatic fall back to wireguard; automatic keeps wireguard with the automatic
     * flag set, and fallback is always cleared.
     */
    public void connectToServer(int serverId) {
        ConnectionSlot connection = activeConnection;
        Runnable retryCancel = connection.retryCancel;
        if (retryCancel != null) {
            retryCancel.run();
        }
        connection.retryCancel = null;
        RetryState retry = connection.retryState;
        retry.enabled = true;
        retry.attempts = 0;
        activeServerId = serverId;
        SharedPreferences options = getSharedPreferences("vpn_options", Context.MODE_PRIVATE);
        String stored = options.getString("protocol", "wireguard");
        if (!"openvpn".equals(stored) && !"automatic".equals(stored)) {
            stored = "wireguard";
        }
        protocolSettings.automatic = "automatic".equals(stored);
        protocolSettings.fallback = false;
        protocolSettings.protocol = "openvpn".equals(stored) ? "openvpn" : "wireguard";
        userRequested = false;
        disconnectTask.run();
        restarting = false;
    }

    /**
     * Clears the automation pause first, so shouldAutoStart and isAutomationNetwork treat
     * automation as active again.
     */
    public void resumeConnection(int serverId) {
        SharedPreferences.Editor editor =
                getSharedPreferences("vpn_options", MODE_PRIVATE).edit();
        editor.putBoolean("automation_paused", false);
        editor.apply();
        connectToServer(serverId);
        startConnection(serverId, false);
    }

    /**
     * Doze exists only from Android 6.0; earlier versions or a missing PowerManager count as not
     * idle.
     */
    public boolean isDeviceIdle() {
        PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && manager != null
                && manager.isDeviceIdleMode();
    }

    /**
     * Does nothing under always-on; otherwise the pause is saved before disconnecting, which
     * blocks later automatic starts.
     */
    public void pauseAutomation() {
        if (isAlwaysOnEnabled()) {
            return;
        }
        SharedPreferences.Editor editor =
                getSharedPreferences("vpn_options", MODE_PRIVATE).edit();
        editor.putBoolean("automation_paused", true);
        editor.apply();
        disconnect();
    }

    /**
     * A network qualifies when it is not a VPN, has internet, automation is not paused, and the
     * mode is any, or wifi on a Wi-Fi transport. For example, mode wifi on cellular gives false,
     * while mode any on the same network gives true.
     */
    public boolean isAutomationNetwork(Network network) {
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
        if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return false;
        }
        SharedPreferences options = getSharedPreferences("vpn_options", MODE_PRIVATE);
        String mode = options.getString("network_automation", "off");
        if (!"wifi".equals(mode) && !"any".equals(mode)) {
            mode = "off";
        }
        boolean wifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        boolean internet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        boolean paused = options.getBoolean("automation_paused", false);
        return !paused
                && internet
                && ("any".equals(mode)
                || ("wifi".equals(mode) && wifi));
    }

    /**
     * The first call also starts this service with the USER action so it runs as a started
     * service; startForeground reruns only before foreground begins or when the text changes,
     * always with notification id 401.
     */
    public void showStatus(int status) {
        if (!foregroundStarted) {
            Intent service = new Intent(this, VpnRuntimeService.class)
                    .setAction("com.syrivio.rebuild.USER");
            startService(service);
        }
        if (!foregroundStarted || notificationTextRes != status) {
            startForeground(401, Notifications.build(this, status, isAlwaysOnEnabled()));
            notificationTextRes = status;
        }
        foregroundStarted = true;
    }

    /**
     * Runs inline when already on the main looper and posts otherwise, so callers on any thread
     * reach main-thread code.
     */
    public void runOnMainThread(Runnable action) {
        boolean mainThread = Looper.myLooper() == mainHandler.getLooper();
        if (mainThread) {
            action.run();
            return;
        }
        mainHandler.post(action);
    }

    /**
     * Rebuilds the state with the retrying flag, true while a retryCancel is pending, then
     * publishes it. Listeners are walked over a copy so the list can change during delivery, and
     * one throwing RuntimeException does not stop the rest.
     */
    public void applyState(TunnelState newState) {
        boolean retrying = activeConnection.retryCancel != null;
        currentState = new TunnelState(newState, retrying);
        ((TeklanApplication) getApplication()).connectionState = currentState;
        for (StateListener listener :
                new ArrayList<>(stateListeners)) {
            try {
                listener.onStateChanged(currentState);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Needs a reason (a user request, always-on or the auto_reconnect option) and no Doze. An
     * inactive state reconnects at once; an active one needs a non-VPN network with internet, also
     * validated on Android 6.0 and later.
     */
    public boolean shouldReconnect(TunnelState state) {
        if (!userRequested
                && !isAlwaysOnEnabled()
                && !getSharedPreferences("vpn_options", MODE_PRIVATE)
                .getBoolean("auto_reconnect", false)) {
            return false;
        }
        if (isDeviceIdle()) {
            return false;
        }
        if (!state.active) {
            return true;
        }
        for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            if (capabilities == null
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                continue;
            }
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns when destroyed, without permission or signed out; otherwise shows connecting and
     * queues a slot for the loaded config. Only protocol openvpn picks the OpenVPN launcher. The
     * request key joins server, protocol and config key: server 7, wireguard and key k give
     * 7/wireguard/k.
     */
    public void startConnection(int serverId, boolean reconnecting) {
        if (destroyed || VpnService.prepare(this) != null) {
            return;
        }
        AppCore core = ((TeklanApplication) getApplication()).core;
        if (!core.snapshot().signedIn) {
            return;
        }
        showStatus(R.string.connecting);
        ServerConfig config =
                new ServiceModule(this, 8)
                        .loadConfig(protocolSettings.protocol, serverId);
        String protocol = config.protocol;
        TunnelBackend launcher =
                protocol.equals("openvpn")
                        ? openVpnLauncher
                        : wireGuardLauncher;
        String id = Integer.toString(serverId);
        String targetIdentity = protocol + "/" + config.key();
        String requestKey = serverId + "/" + targetIdentity;
        ConfigProvider callback = new ConfigProvider(config, core, serverId);
        ConnectionSlot connection =
                new ConnectionSlot(
                        id, requestKey, launcher, callback);
        if (reconnecting) {
            connectionQueue.executor.execute(new QueueCommand(connectionQueue, connection, 1));
            return;
        }
        connectionQueue.executor.execute(new QueueCommand(connectionQueue, connection, 0));
    }

    /**
     * Republishes state when the retrying flag has changed; while a retry is pending it only
     * switches the notification to reconnecting.
     */
    public void refreshState() {
        if (destroyed) {
            return;
        }
        boolean retrying = activeConnection.retryCancel != null;
        if (currentState.retrying != retrying) {
            applyState(currentState);
        }
        if (activeConnection.retryCancel != null) {
            if (foregroundStarted) {
                NotificationManager manager =
                        (NotificationManager)
                                getSystemService(NOTIFICATION_SERVICE);
                manager.notify(
                        401,
                        Notifications.build(this, R.string.reconnecting, isAlwaysOnEnabled()));
                notificationTextRes = R.string.reconnecting;
            }
            return;
        }
        int stateCode = currentState.phase;
        // Only the idle and failed phases may change the foreground state below.
        if (stateCode != StatusCodes.IDLE
                && stateCode != StatusCodes.FAILED) {
            return;
        }
        if (pendingUiRefresh) {
            pendingUiRefresh = false;
            AppCore core = ((TeklanApplication) getApplication()).core;
            core.handler.post(new CoreTask(core, 3));
        }
        // Without always-on or automation, or without permission, it leaves the foreground and
        // stops itself if foreground; both fields reset either way, so the next showStatus calls
        // startForeground again.
        if ((!isAlwaysOnEnabled() && !shouldAutoStart())
                || VpnService.prepare(this) != null) {
            if (foregroundStarted) {
                stopForeground(true);
                stopSelf();
            }
            foregroundStarted = false;
            notificationTextRes = -1;
            return;
        }
        showStatus(
                ((TeklanApplication) getApplication()).core.snapshot().signedIn
                        ? R.string.disconnected
                        : R.string.sign_in);
    }

    /**
     * Unlike connectToServer, it cancels any pending retry and disables retries with zero attempts
     * before queuing the stop action.
     */
    public void disconnect() {
        userRequested = false;
        connectAttempted = false;
        disconnectTask.run();
        ConnectionSlot connection = activeConnection;
        Runnable retryCancel = connection.retryCancel;
        if (retryCancel != null) {
            retryCancel.run();
        }
        connection.retryCancel = null;
        RetryState retry = connection.retryState;
        retry.enabled = false;
        retry.attempts = 0;
        connectionQueue.executor.execute(new QueueAction(connectionQueue, 1));
        // applyState recomputes the retrying flag, now false, so listeners see it cleared;
        // refreshState then settles the notification.
        applyState(currentState);
        refreshState();
    }

    /**
     * On Android 10 and later with an active tunnel it asks the system and stores the answer in
     * AlwaysOnPrefs; otherwise it reads AlwaysOnPrefs, passing alwaysOnEnabled.
     */
    public boolean isAlwaysOnEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && currentState.active) {
            boolean alwaysOn = isAlwaysOn();
            AlwaysOnPrefs.store(this, alwaysOn);
            return alwaysOn;
        }
        return AlwaysOnPrefs.read(this, alwaysOnEnabled);
    }

    /**
     * A bind with SERVICE_INTERFACE gets the VpnService binder; any other bind, including a null
     * intent, gets a RuntimeBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null
                && SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return new RuntimeBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        wireGuardLauncher = new WireGuardTunnel(this);
        ServiceModule module = new ServiceModule();
        module.context = getApplicationContext();
        module.events = new TunnelEvents(this);
        openVpnLauncher = module;
        // Created before anything that can call connect, disconnect, refresh or destroy, since
        // each of those reads its retry fields.
        activeConnection =
                new ConnectionSlot(
                        new IndexedCallback(11, this), new ServiceAction(this, 3));
        prefs = getSharedPreferences("vpn_options", MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(prefsChangeListener);
        TeklanApplication application = (TeklanApplication) getApplication();
        AppCore core = application.core;
        GlobalHooks.callback = new IndexedCallback(12, application);
        connectionQueue =
                new TunnelQueue(
                        new QueueHost(this),
                        executor,
                        new IndexedCallback(11, this),
                        new IndexedFactory(20));
        connectionQueue.executor.execute(
                new QueueTask(
                        connectionQueue,
                        new GuardedCallback(
                                new AtomicBoolean(),
                                new IndexedListener(1, this)), 7));
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        try {
            // Removing NOT_VPN lets the callback also see VPN networks; a RuntimeException leaves
            // networkCallbackRegistered false, so onDestroy skips unregistering.
            connectivity.registerNetworkCallback(
                    new NetworkRequest.Builder()
                            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                            .build(),
                    networkCallback);
            networkCallbackRegistered = true;
        } catch (RuntimeException ignored) {
        }
        // startupTask runs on a later main loop turn, after onCreate returns; onDestroy removes it
        // if still pending.
        mainHandler.post(startupTask);
        IndexedConsumer callback =
                new IndexedConsumer(
                        this, 1);
        // The same flag and listener go to both the posted core task and cleanupTask, which
        // onDestroy runs.
        AtomicBoolean active = new AtomicBoolean();
        GuardedListener userRefresh =
                new GuardedListener(active, callback);
        core.handler.post(new CorePostTask(core, userRefresh,
                0));
        cleanupTask = new CoreCancelTask(core, active, userRefresh,
                0);
    }

    @Override
    public void onDestroy() {
        // Set first so tryAutoConnect, startConnection and refreshState return early for late
        // callbacks.
        destroyed = true;
        ConnectionSlot connection = activeConnection;
        Runnable retryCancel = connection.retryCancel;
        if (retryCancel != null) {
            retryCancel.run();
        }
        connection.retryCancel = null;
        RetryState retry = connection.retryState;
        retry.enabled = false;
        retry.attempts = 0;
        disconnectTask.run();
        cleanupTask.run();
        stateListeners.clear();
        prefs.unregisterOnSharedPreferenceChangeListener(prefsChangeListener);
        mainHandler.removeCallbacks(startupTask);
        if (networkCallbackRegistered) {
            connectivity.unregisterNetworkCallback(networkCallback);
        }
        // Queued before executor.shutdown, which still runs tasks already submitted but accepts no
        // new ones.
        connectionQueue.executor.execute(new QueueAction(connectionQueue, 1));
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        runOnMainThread(new ServiceAction(this, 0));
    }

    /**
     * An always-on change from the system on Android 13 and later stores the flag and reevaluates;
     * STOP pauses automation. Starts with no action or SERVICE_INTERFACE count as external and
     * turn always-on on; those, a null intent from a sticky restart, and RESTORE connect or,
     * without permission, stop the service. The service stays sticky only while always-on or
     * automation applies.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && intent != null
                && "android.net.action.VPN_MANAGER_EVENT".equals(intent.getAction())
                && intent.hasCategory("android.net.category.EVENT_ALWAYS_ON_STATE_CHANGED")) {
            alwaysOnEnabled = VpnEvents.alwaysOnFrom(intent);
            AlwaysOnPrefs.store(this, alwaysOnEnabled);
            tryAutoConnect();
            refreshState();
        } else if ("com.syrivio.rebuild.STOP".equals(intent == null ? null : intent.getAction())) {
            pauseAutomation();
        } else {
            String action = intent == null ? null : intent.getAction();
            boolean external =
                    intent != null && (action == null || SERVICE_INTERFACE.equals(action));
            if (external) {
                alwaysOnEnabled = true;
                AlwaysOnPrefs.store(this, true);
            }
            if (external
                    || intent == null
                    || "com.syrivio.rebuild.RESTORE".equals(action)) {
                if (VpnService.prepare(this) != null) {
                    stopSelf();
                } else {
                    showStatus(R.string.connecting);
                    tryAutoConnect();
                    refreshState();
                }
            }
        }
        return isAlwaysOnEnabled() || shouldAutoStart()
                ? Service.START_STICKY
                : Service.START_NOT_STICKY;
    }

    /**
     * True only when automation is not paused and the mode is wifi or any; unknown stored values
     * count as off.
     */
    public boolean shouldAutoStart() {
        SharedPreferences options = getSharedPreferences("vpn_options", MODE_PRIVATE);
        if (!options.getBoolean("automation_paused", false)) {
            String mode = options.getString("network_automation", "off");
            if (!"wifi".equals(mode) && !"any".equals(mode)) {
                mode = "off";
            }
            return !"off".equals(mode);
        }
        return false;
    }
}
