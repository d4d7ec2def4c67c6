package unnamed;

/** Whether failed attempts are retried, and how many retries ran since the last success. */
public final class RetryState {
    public boolean enabled;
    public int attempts;
}
