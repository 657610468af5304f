package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;

/**
 * Tree nodes made from stored members: the node's data is a map of the member's fields.
 */
public final class TreeNodeUtils {

    private TreeNodeUtils() {
    }

    /** A node of the member: id, parent id, the given text, and the member's fields as its data. */
    public static TreeNode createTreeNodeByObject(DynamicObject obj, String text, String[] fields) {
        // Referenced objects are stored by primary key, so the data holds plain values.
        Map<String, Object> data = new HashMap<>(fields.length * 2);
        for (String f : fields) {
            Object v = obj.get(f);
            data.put(f, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        // The parent comes from the data, so it is null unless "parent" is among the fields.
        Object parent = data.get("parent");
        TreeNode node = new TreeNode(parent == null ? null : parent.toString(), obj.getString("id"), text);
        Object leaf = data.get("isleaf");
        // A node is a leaf when "isleaf" is missing or not among the fields, when it is Boolean
        // true, or when its text is "1".
        node.setLeaf(leaf == null || Boolean.TRUE.equals(leaf) || "1".equals(String.valueOf(leaf)));
        // Read from the object directly, so "longnumber" need not be among the fields.
        node.setLongNumber(obj.getString("longnumber"));
        node.setData(data);
        return node;
    }

    /** A field of the node's data (a map); null when it has none. */
    public static Object getNodeProperties(String field, TreeNode node) {
        Object data = node == null ? null : node.getData();
        // A node without map data, or a null node, gives null.
        return data instanceof Map ? ((Map<?, ?>) data).get(field) : null;
    }

    /** A copy of the node without its children. */
    public static TreeNode getBaseClone(TreeNode node) {
        if (node == null) {
            return null;
        }
        // Children are not copied.
        TreeNode clone = new TreeNode(node.getParentid(), node.getId(), node.getText(), node.isOpened());
        clone.setLongNumber(node.getLongNumber());
        clone.setLongText(node.getLongText());
        // The data object is shared, so changing it through one node changes the other.
        clone.setData(node.getData());
        clone.setLeaf(node.isLeaf());
        clone.setDisabled(node.isDisabled());
        clone.setColor(node.getColor());
        return clone;
    }

    public static List<TreeNode> getBaseClone(List<TreeNode> nodes) {
        // A null list gives an empty list; null nodes stay null.
        List<TreeNode> list = new ArrayList<>(nodes == null ? 0 : nodes.size());
        if (nodes != null) {
            for (TreeNode n : nodes) {
                list.add(getBaseClone(n));
            }
        }
        return list;
    }
}
