package kd.epm.eb.business.tree;

import java.util.Comparator;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * Ordering of member trees.
 */
public class TreeUtils {

    private TreeUtils() {
    }

    /**
     * Sorts the children of every node of the tree with the comparator; nodes the comparator ranks
     * equal keep their order.
     */
    public static void sortNodes(TreeNode root, Comparator<TreeNode> comparator) {
        if (root == null) {
            return;
        }
        List<TreeNode> children = root.getChildren();
        if (children == null || children.isEmpty()) {
            return;
        }
        // List.sort is stable, so nodes the comparator ranks equal keep their order; the children
        // list itself is reordered in place.
        children.sort(comparator);
        for (TreeNode child : children) {
            sortNodes(child, comparator);
        }
    }

    /**
     * Orders members by where they come from (the member source a node carries as its long text,
     * own members "1" first); in a view, members of equal source are then ordered by their text.
     */
    public static Comparator<TreeNode> getSortByMemberSource(boolean isView) {
        Comparator<TreeNode> bySource = Comparator.comparingInt(TreeUtils::sourceRank);
        if (isView) {
            // A null text is compared as the empty string, so it sorts first among equal sources
            // and cannot throw.
            return bySource.thenComparing(node -> node.getText() == null ? "" : node.getText());
        }
        return bySource;
    }

    /**
     * No source ranks 0, ahead of every member; a source that is not a number ranks last. E.g. "",
     * "1", " 2 ", "x" rank 0, 1, 2, Integer.MAX_VALUE.
     */
    private static int sourceRank(TreeNode node) {
        String source = node.getLongText();
        if (source == null || source.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(source.trim());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }
}
