package unnamed;

/** 3: a placeholder task that does nothing. */
public final class IndexedRunnable implements Runnable {
    private final int index;

    public IndexedRunnable(int index) {
        this.index = index;
    }

    @Override
    public void run() {
    }
}
