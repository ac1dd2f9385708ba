import java.io.IOException;
import java.io.InputStream;

/**
 * Markup reader of the HTML and WML parsers.
 */
final class HtmlTokenizer {
    int type = 0;
    String tagName = null;
    int attrCount = 0;
    String acceptCharset = null;

    final void open(InputStream in, String charset) throws IOException {
    }

    final void next() {
    }

    final void setMode(int type, String text) {
    }

    final boolean isClosing() {
        return false;
    }

    final String getText() {
        return null;
    }

    final String attrName(int index) {
        return null;
    }

    final String attrValue(int index) {
        return null;
    }

    final String getAttr(String namespace, String name) {
        return null;
    }

    final void close() {
    }
}
