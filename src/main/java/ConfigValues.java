import java.util.Hashtable;

/**
 * Values read from a descriptor in WML config mode, by lower-case element name.
 */
final class ConfigValues {
    /**
     * Hashtable rejects null keys and values; a repeated key replaces the earlier value.
     */
    Hashtable values = new Hashtable();
}
