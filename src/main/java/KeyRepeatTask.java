import java.util.TimerTask;

/**
 * Timer task of the software key repeat: kind 1 repeats the last pressed key.
 */
public final class KeyRepeatTask extends TimerTask {
    private int kind = 0;
    private BaseScreen screen = null;

    public KeyRepeatTask(int kind, BaseScreen screen) {
        this.kind = kind;
        this.screen = screen;
    }

    public final void run() {
        // Only kind 1 does anything when the timer fires; any other kind leaves the screen alone.
        if (this.kind == 1) {
            this.screen.repeatLastKey();
        }
    }
}
