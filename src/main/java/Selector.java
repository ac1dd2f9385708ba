/**
 * One parsed CSS selector. Simple selectors carry their text; combinators (descendant 3, child 4,
 * adjacent 5) carry their left part in declaration and their right part in secondValue.
 */
final class Selector {
    short type = 0;
    String text = null;
    Selector declaration = null;
    Selector secondValue = null;

    Selector(String text, short type) {
        this.text = text;
        this.type = type;
    }

    Selector(Selector first, Selector second, short type) {
        this.declaration = first;
        this.secondValue = second;
        this.type = type;
    }
}
