package tree;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a document tree: its parent and its place among the parent's children.
 */
public class TreeNode {
    public TreeGroup parent;

    public List children() {
        return new ArrayList();
    }

    public int childCount() {
        return children().size();
    }

    public int siblingIndex() {
        return parent != null ? parent.childNodes.indexOf(this) : 0;
    }

    public TreeNode nextSibling() {
        if (parent == null) return null;
        int index = siblingIndex() + 1;
        return index < parent.childNodes.size() ? (TreeNode) parent.childNodes.get(index) : null;
    }
}
