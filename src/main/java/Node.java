/**
 * A soft-key command: the label drawn on the soft key and a command id. Controllers tell their
 * commands apart by identity, so most ids are -1.
 */
public final class Node {
    String label = null;
    short id = -1;

    public Node(String label, short id) {
        this.label = label;
        this.id = id;
    }
}
