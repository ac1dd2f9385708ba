/**
 * Alignment codes: 1 left or top, 2 centre, 3 right or bottom.
 */
final class Align {
    /**
     * Both axes default to code 1, the left or top position.
     */
    static final byte DEFAULT_X = 1;
    static final byte DEFAULT_Y = 1;
}
