/**
 * Owner of a PageTable; it follows the name of the table it shows.
 */
class TableOwner {
    /**
     * Null until the owner follows a shown table's name.
     */
    String name = null;
}
