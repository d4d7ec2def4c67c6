package unnamed;

/** Work on the AppCore. 3: reload the user and tell the listeners. */
public final class CoreTask implements Runnable {
    private final AppCore core;
    private final int index;

    public CoreTask(AppCore core, int index) {
        this.core = core;
        this.index = index;
    }

    @Override
    public void run() {
        switch (index) {
            case 3:
                core.notifyListeners();
                break;
            default:
                break;
        }
    }
}
