/*
 * Runs file work on its own thread; the constructor used decides which kind. Kinds 0 to 2 call
 * back into the FileBrowser. Kinds 3 and 4 run a download that writes progress into the shared
 * DownloadTask (status, received, size, file) and calls changed() and finished() on the
 * DownloadManager. The UI thread talks back only through bit 1 of the task's flags, which the loop
 * checks after each chunk.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * Worker thread for file work off the UI thread: the file manager's paste (kind 0), rename (1)
 * and delete (2), and the download of a task (3 from the start, 4 resumed where it stopped).
 */
final class FileTask extends Thread {
    /**
     * Set by the constructor: owner is used only for kinds 0 to 2, and config and task only for
     * kinds 3 and 4.
     */
    private int kind = 0;
    private FileBrowser owner = null;
    private DownloadManager config = null;
    private DownloadTask task = null;

    FileTask(int kind, FileBrowser owner) {
        this.kind = kind;
        this.owner = owner;
    }

    FileTask(DownloadManager config, DownloadTask task, boolean resume) {
        this.kind = resume ? 4 : 3;
        this.config = config;
        this.task = task;
    }

    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.finishPaste();
                break;
            case 1:
                this.owner.finishRename();
                break;
            case 2:
                this.owner.finishDelete();
                break;
            // Covers kinds 3 and 4; only kind 4 resumes.
            default:
                this.download(this.kind == 4);
                break;
        }
    }

    /**
     * Writes the task's address into its file; a resumed task asks for the rest (Range) and
     * appends it. The task's flags bit 1 stops it; a restart waits until the run it stops has ended.
     */
    private void download(boolean resume) {
        DownloadTask t = this.task;
        HttpConnection c = null;
        InputStream in = null;
        OutputStream out = null;
        FileBase f = null;
        try {
            // file stays non-null until an earlier run's finally block clears it, so a restart
            // waits for the run it stopped. An interrupt ends the wait early.
            while (t.status == 1 || t.file != null) {
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
        }
        // Clearing flags removes the stop bit that a restart set to end the previous run.
        t.status = 1;
        t.flags = 0;
        this.config.changed();
        try {
            // Without a file API f is null; the NullPointerException that follows is caught below
            // and the task ends as failed (2).
            f = FileBase.open(t.path + t.name, 3);
            t.file = f;
            long offset = 0;
            // For example, a resumed task with 3000 bytes already on disk keeps them and asks for
            // "bytes=3000-".
            if (f.exists() && resume) {
                offset = f.fileSize();
            } else if (f.exists()) {
                f.delete();
            }
            if (!f.exists()) {
                f.create();
            }
            PageLoader request = new PageLoader(this.config.screen);
            request.range = offset > 0 ? "bytes=" + offset + "-" : null;
            c = request.request(t.url, null, null);
            int code = c.getResponseCode();
            if (code >= 400) {
                throw new java.io.IOException(String.valueOf(code));
            }
            // If the server ignores the Range and answers other than 206, the partial file is
            // recreated and the download starts again from zero.
            if (code != 206 && offset > 0) {
                offset = 0;
                f.delete();
                f.create();
            }
            long length = c.getLength();
            // Space is checked only when the server sent a length.
            if (length > 0 && f.availableSize() < length) {
                throw new java.io.IOException(WebClient.taskLabels[25]);
            }
            // A 206 reply of 7000 bytes at offset 3000 gives size 10000 and received 3000; an
            // unknown length gives size -1.
            t.size = length < 0 ? -1 : (int) (length + offset);
            t.received = (int) offset;
            out = f.openOutputAt(offset);
            in = new CountingInputStream(c.openInputStream());
            byte[] buf = new byte[4096];
            int n;
            long shown = System.currentTimeMillis();
            while ((n = in.read(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, n);
                t.received += n;
                // A stop returns without calling finished(), but the finally block still closes
                // everything and redraws.
                if ((t.flags & 1) != 0) {
                    t.status = 0;
                    return;
                }
                // Redraws at most about every 500 ms instead of once per 4096-byte chunk.
                if (System.currentTimeMillis() - shown > 500) {
                    shown = System.currentTimeMillis();
                    this.config.changed();
                }
            }
            t.status = 3;
            t.timestamp = System.currentTimeMillis();
            this.config.finished(t, true);
        } catch (Throwable e) {
            t.status = 2;
            this.config.finished(t, false);
        } finally {
            close(in, out);
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Throwable e) {
            }
            try {
                if (f != null && !f.isClosed()) {
                    f.close();
                }
            } catch (Throwable e) {
            }
            // Setting file back to null is what releases a restart waiting at the top of
            // download().
            t.file = null;
            this.config.changed();
        }
    }

    private static void close(InputStream in, OutputStream out) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (Throwable e) {
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (Throwable e) {
        }
    }
}
