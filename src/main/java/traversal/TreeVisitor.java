package traversal;

import tree.TreeNode;

/**
 * Called on the way into and out of each node of a tree walk, with the node's depth.
 */
public interface TreeVisitor {
    void enter(int depth, TreeNode node);

    void leave(int depth, TreeNode node);
}
