/**
 * Key shortcuts. The digit keys, '*' and '#' have fixed jobs on a page ('0' home, '1' new window,
 * '3' switch window, '7' back, '9' forward, '*' reload; 2, 4, 5, 6 and 8 move like the joystick);
 * '#' opens the shortcut menu, whose twelve keys run the functions bound here. Each entry is
 * {key name, short[]{default function, function}}; a function is an index into
 * WebClient.menuItemLabels, and [1][1] is what the user may change and SettingsStore keeps.
 */
final class ShortcutTable {
    static final String keyChars = "0123456789*#";

    static Object[] bindings = null;

    /**
     * The main-menu command of each function of WebClient.menuItemLabels, or -1 when the function
     * is a key of its own (moving, opening the focused entry).
     */
    private static final byte[] COMMANDS = new byte[]{
        1, -1, -1, 21, -1, -1, -1, 12, -1, 11, 14, -1,
        28, 4, 24, 13, 2, 25, 3, 48, -1, 40, 16, -1,
        -1, -1, -104, 5, -1, -1, 61, -1
    };

    /** Command id of the plain keys '0'..'9', '*' (no function of their own: -1). */
    private static final byte[] KEY_COMMANDS = new byte[]{1, 23, -1, 21, -1, -1, -1, 12, -1, 11, 14, -1};

    static void init() {
        // Only the first call fills in defaults, so later calls keep whatever bindings then hold.
        if (bindings == null) {
            bindings = new Object[keyChars.length()];
            reset();
        }
    }

    /**
     * Binds '#' then key i to function 11 + i: '#'+'2' opens the bookmarks.
     */
    static void reset() {
        if (bindings == null) {
            bindings = new Object[keyChars.length()];
        }
        for (int i = 0; i < bindings.length; i++) {
            // Keys '0'..'#' get functions 11..22, for example '0' 11 and '#' 22; the default and
            // the current slot start equal.
            short f = (short) (11 + i);
            bindings[i] = new Object[]{"#" + keyChars.charAt(i), new short[]{f, f}};
        }
    }

    /**
     * The function bound to '#' then the given key, or -1.
     */
    static int functionOf(int key) {
        init();
        int i = keyChars.indexOf(key);
        // This reads the current slot [1][1], not the default [1][0]; key is a char code, so '5'
        // finds index 5.
        return i < 0 ? -1 : ((short[]) ((Object[]) bindings[i])[1])[1];
    }

    /**
     * The main-menu command of a function, or -1.
     */
    static int commandOf(int function) {
        // Any index outside the table, including the -1 from functionOf, gives -1.
        return function >= 0 && function < COMMANDS.length ? COMMANDS[function] : -1;
    }

    /**
     * The main-menu command of a plain key, or -1.
     */
    static int commandOfKey(int key) {
        int i = keyChars.indexOf(key);
        return i < 0 ? -1 : KEY_COMMANDS[i];
    }

    /**
     * The keys that run a main-menu command, for the key caps the menu draws: one key, or '#'
     * and a key; null when no key runs it.
     */
    static char[] shortcutKeys(short id) {
        // Both tables use -1 for "no command", so without this test a -1 id would match the first
        // such key.
        if (id == 0 || id == -1) {
            return null;
        }
        // Plain keys are searched first, so a command that a single key runs shows one cap even if
        // a '#' binding also runs it.
        for (int i = 0; i < KEY_COMMANDS.length; i++) {
            if (KEY_COMMANDS[i] == id) {
                return new char[]{keyChars.charAt(i)};
            }
        }
        init();
        for (int i = 0; i < bindings.length; i++) {
            // This follows the user's current binding, so the caps change when a binding changes.
            if (commandOf(functionOf(keyChars.charAt(i))) == id) {
                return new char[]{'#', keyChars.charAt(i)};
            }
        }
        return null;
    }
}
