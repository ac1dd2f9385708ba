/**
 * One parsed CSS selector. Simple selectors carry their text; combinators (descendant 3, child 4,
 * adjacent 5) carry their left part in left and their right part in right.
 */
final class Selector {
    /**
     * Defaults to 0; both constructors overwrite it.
     */
    short type = 0;
    String text = null;
    Selector left = null;
    Selector right = null;

    Selector(String text, short type) {
        this.text = text;
        this.type = type;
    }

    /**
     * A combinator node keeps text null; left and right are stored as given.
     */
    Selector(Selector left, Selector right, short type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }
}
