/**
 * Runs the MIDlet's startPoint once on its own thread, so the lifecycle call that created it
 * returns at once.
 */
public final class HandlerUI implements Runnable {
    private HandlerUIIFace handler = null;

    public HandlerUI(HandlerUIIFace handler) {
        this.handler = handler;
        new Thread(this).start();
    }

    public final void run() {
        this.handler.startPoint();
    }
}
