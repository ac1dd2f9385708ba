/*
 * Holds one item's data in package-visible fields, most starting as -1, null or false, with a tag
 * and an optional subtag set at construction. Both constructors end in initContainers, which gives
 * items tagged 3 or 41 an empty entries vector and table; the others keep both null.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class PageItem {
    byte tag = -1;
    byte subtag = -1;
    byte[] keyData = null;
    byte[] valueData = null;
    String label = null;
    byte[] rawBytes = null;
    String text = null;
    int index = -1;
    byte[] hashBytes = null;
    byte[] signature = null;
    Vector items = null;
    boolean flagged = false;
    boolean active = false;
    Vector entries = null;
    Hashtable table = null;
    /**
     * buffer is the one array allocated for every item, eight bytes long.
     */
    byte[] buffer = new byte[8];
    boolean enabled = false;
    boolean ready = false;
    boolean closed = false;
    String name = null;
    int value = -1;

    public PageItem(byte tag) {
        this.tag = tag;
        initContainers();
    }

    public PageItem(byte tag, byte subtag) {
        this.tag = tag;
        this.subtag = subtag;
        initContainers();
    }

    private void initContainers() {
        // A tag of -1 returns early, before either container check.
        if (tag == -1) {
            return;
        }
        if (tag == 3 || tag == 41) {
            this.entries = new Vector(3);
            this.table = new Hashtable();
        }
    }

    final void setText(String text) {
        this.text = text;
    }

    final void setLabel(String label) {
        this.label = label;
    }
}
