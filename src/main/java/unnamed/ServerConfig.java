package unnamed;

import java.util.Arrays;

/** A built tunnel configuration: the engine's text and the apps it carries (empty means all). */
public final class ServerConfig {
    public final String protocol;
    public final String text;
    public final String[] apps;

    public ServerConfig(String protocol, String text, String[] apps) {
        this.protocol = protocol;
        this.text = text;
        this.apps = apps;
    }

    /** Differs whenever the configuration does, so a changed setting is not taken for the running tunnel. */
    public String key() {
        return Integer.toHexString(text.hashCode() * 31 + Arrays.hashCode(apps));
    }
}
