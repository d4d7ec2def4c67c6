package unnamed;

/** 3: a placeholder task that does nothing. */
public final class IndexedRunnable implements Runnable {
    public IndexedRunnable(int index) {
    }

    @Override
    public void run() {
    }
}
