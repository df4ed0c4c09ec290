package tree;

import java.util.ArrayList;
import java.util.List;

/**
 * A node that holds child nodes.
 */
public class TreeGroup extends TreeNode {
    public final ArrayList childNodes = new ArrayList();

    @Override
    public List children() {
        return childNodes;
    }
}
