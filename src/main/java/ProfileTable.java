/**
 * Key shortcuts.
 */
final class ProfileTable {
    static Object[] profiles = null;

    static void init() {
    }

    static void reset() {
    }

    static char[] shortcutLabels(short id) {
        return null;
    }
}
