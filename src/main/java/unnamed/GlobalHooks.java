package unnamed;

/** Hears every state the tunnel queue publishes, whichever service instance owns it. */
public final class GlobalHooks {
    public static IndexedCallback callback;
}
