/**
 * Worker thread of the file manager.
 */
final class FileTask extends Thread {
    private int kind = 0;
    private FileBrowser owner = null;

    FileTask(int kind, FileBrowser owner) {
        this.kind = kind;
        this.owner = owner;
    }

    public final void run() {
    }
}
