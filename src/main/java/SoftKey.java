/**
 * A soft-key command: the label drawn on the soft key and a command id. Controllers tell their
 * commands apart by identity, so most ids are -1.
 */
public final class SoftKey {
    String label = null;
    short id = -1;

    /**
     * Both fields are stored exactly as passed.
     */
    public SoftKey(String label, short id) {
        this.label = label;
        this.id = id;
    }
}
