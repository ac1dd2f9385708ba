/**
 * A download task of the download manager.
 */
final class DownloadTask {
    String name = null; // name of this entry
    String label = null; // label of this entry
    String path = null; // path of this entry
    String url = null; // url of this entry
    int size = 0; // size associated with this entry
    /**
     * The kind of resource starts as 1 and the status starts as -1.
     */
    byte kind = 1; // kind of resource
    /**
     * FileTask sets 1 while a download runs, 0 when it is stopped, 2 when it fails and 3 when it
     * has finished.
     */
    byte status = -1; // current status of this entry
    /**
     * The payload is untyped, so users of this entry must cast it.
     */
    Object payload = null; // payload for this entry
    String key = null; // data associated with this entry
    String value = null; // data associated with this entry
    int index = 0; // data associated with this entry
    int received = 0; // bytes in the file so far
    /**
     * Set while a download has this file open; a new download of the same task waits until it is
     * null again.
     */
    FileBase file = null;
    long timestamp = 0l; // time stamp of the entry
    /**
     * Bit 1 asks the running download to stop after its current block.
     */
    int flags = 0; // flags used by this entry
}
