package kd.epm.eb.business.tree;

import kd.bos.entity.tree.TreeNode;

/**
 * A node of the member trees of the budget module (member pickers, property trees); a plain tree
 * node that is opened on demand unless told otherwise.
 */
public class EbTreeNode extends TreeNode {

    /**
     * Kept fixed so serialized nodes stay readable as long as the class's fields do not change.
     */
    private static final long serialVersionUID = 1L;

    public EbTreeNode() {
        super();
    }

    public EbTreeNode(String parentId, String id, String text) {
        super(parentId, id, text);
    }
}
