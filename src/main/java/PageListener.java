/**
 * Owner of an PageTable; it follows the name of the table it shows.
 */
class PageListener {
    String name = null;
}
