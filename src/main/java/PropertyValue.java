/**
 * One term of a CSS declaration value, typed by the scanner's token code; terms of a
 * multi-value declaration are chained through next.
 */
final class PropertyValue {
    short type = 0;
    String text = null;
    /**
     * Null on the last term; the chain ends there.
     */
    PropertyValue next = null;

    PropertyValue(short type, String text) {
        this.type = type;
        this.text = text;
    }
}
