package unnamed;

import java.io.IOException;

/** A tunnel engine the queue drives, one at a time. */
public interface TunnelBackend {
    /**
     * Brings the tunnel up with the configuration. Returns the phase reached: CONNECTED, or
     * CONNECTING when the engine reports later. Throws when the engine refuses it.
     */
    int start(ServerConfig config) throws IOException;

    void stop();
}
