/**
 * Progress of a load or save in percent, which MemoryForm polls; cancel asks the work to stop.
 */
public final class Task {
    /**
     * Percent from 0 to 100, written by the loading or saving code.
     */
    int progress;
    /**
     * Load checks this once per track event.
     */
    boolean cancelled;

    public final int getProgress() {
        return progress;
    }

    public final void cancel() {
        cancelled = true;
    }
}
