package unnamed;

/** Why a tunnel attempt ended: no configuration for the server, or the engine refused it. */
public enum FailureReason {
    NONE,
    CONFIG,
    ENGINE
}
