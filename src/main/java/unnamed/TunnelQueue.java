package unnamed;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import de.blinkt.openvpn.core.VpnStatus;

/**
 * Runs one tunnel back end at a time. Every method runs on the executor. A connect whose request key
 * equals the running one is skipped; a reconnect always restarts. Every state is published through
 * the state callback and GlobalHooks.callback.
 */
public final class TunnelQueue {
    public final ExecutorService executor;
    private final QueueHost host;
    private final IndexedCallback stateCallback;
    private final IndexedFactory factory;

    ConnectionSlot running;
    TunnelState state;

    public TunnelQueue(QueueHost host, ExecutorService executor, IndexedCallback stateCallback,
                       IndexedFactory factory) {
        this.host = host;
        this.executor = executor;
        this.stateCallback = stateCallback;
        this.factory = factory;
        this.state = factory.state(StatusCodes.IDLE, "", FailureReason.NONE);
    }

    void connect(ConnectionSlot request, boolean reconnect) {
        if (!reconnect && running != null && running.requestKey.equals(request.requestKey)) {
            return;
        }
        if (running != null) {
            running.backend.stop();
        }
        running = request;
        publish(StatusCodes.CONNECTING, FailureReason.NONE);
        ServerConfig config = request.provider.get();
        if (config == null) {
            running = null;
            publish(StatusCodes.FAILED, FailureReason.CONFIG);
            return;
        }
        try {
            int phase = request.backend.start(config);
            if (phase != state.phase) {
                publish(phase, FailureReason.NONE);
            }
        } catch (IOException e) {
            VpnStatus.logInfo(e.getMessage());
            running = null;
            publish(StatusCodes.FAILED, FailureReason.ENGINE);
        }
    }

    void stop() {
        if (running == null && state.phase == StatusCodes.IDLE) {
            return;
        }
        if (running != null) {
            running.backend.stop();
            running = null;
        }
        publish(StatusCodes.IDLE, FailureReason.NONE);
    }

    /** A state the running back end's engine reported by itself; a tunnel that ended is no longer running. */
    public void report(TunnelBackend from, int phase, FailureReason reason) {
        if (running == null || running.backend != from || phase == state.phase) {
            return;
        }
        if (phase != StatusCodes.CONNECTING && phase != StatusCodes.CONNECTED) {
            running = null;
        }
        publish(phase, reason);
    }

    void publish(int phase, FailureReason reason) {
        state = factory.state(phase, running == null ? "" : running.id, reason);
        host.log(state);
        stateCallback.accept(state);
        if (GlobalHooks.callback != null) {
            GlobalHooks.callback.accept(state);
        }
    }
}
