/**
 * Receives the type and value of each ucf element of an HTML page.
 */
public interface InputListener {
    /**
     * Type and value arrive as plain strings, and nothing goes back to the caller.
     */
    void onInputElement(String type, String value);
}
