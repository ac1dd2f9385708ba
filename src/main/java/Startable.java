/**
 * Implemented by the MIDlet: startPoint builds or restores its screens.
 */
public interface Startable {
    /**
     * This runs on StartThread's own thread, not on the lifecycle call's thread.
     */
    void startPoint();
}
