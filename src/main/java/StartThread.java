/**
 * Runs the MIDlet's startPoint once on its own thread, so the lifecycle call that created it
 * returns at once.
 */
public final class StartThread implements Runnable {
    private Startable handler = null;

    public StartThread(Startable handler) {
        this.handler = handler;
        // The handler is assigned before the thread starts, because run may begin at once.
        new Thread(this).start();
    }

    public final void run() {
        this.handler.startPoint();
    }
}
