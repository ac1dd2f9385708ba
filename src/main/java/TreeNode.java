public final class TreeNode {
    /**
     * The id, rank, priority, level and the four hit fields all start at -1.
     */
    short id = -1;
    short rank = -1;

    // links to other nodes
    TreeNode left = null;
    TreeNode right = null;
    TreeNode prevSibling = null;
    TreeNode next = null;

    String name = null; // name associated with this entry
    String label = null; // label associated with this entry
    byte priority = -1;
    byte level = -1;
    Object value = null; // object associated with this node
    Object[] values = null; // objects associated with this node.
    int childCount = 0;
    /**
     * A new node starts active, with no links to other nodes.
     */
    boolean active = true;
    short hitX = -1;
    short hitY = -1;
    short hitWidth = -1;
    short hitHeight = -1;
}
