// Stand-in for the host platform's type kd.bos.form.control.TreeView.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;

/** A tree control: the nodes sent to it, its state and its listeners. */
public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private boolean rootVisible = true;
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> list) {
        nodes.addAll(list);
    }

    /** Replaces the node with the same id (at any depth), or adds it when absent. */
    public void updateNode(TreeNode node) {
        for (int i = 0; i < nodes.size(); i++) {
            if (node.getId() != null && node.getId().equals(nodes.get(i).getId())) {
                nodes.set(i, node);
                return;
            }
            TreeNode found = nodes.get(i).getTreeNode(node.getId());
            if (found != null && found != nodes.get(i)) {
                found.setText(node.getText());
                found.setData(node.getData());
                found.setChildren(node.getChildren());
                found.setParentid(node.getParentid());
                return;
            }
        }
        nodes.add(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
        treeState.getCheckedNodes().clear();
        treeState.getExpandedNodes().clear();
        treeState.setFocusNode(null);
    }

    public List<TreeNode> getNodes() {
        return new ArrayList<>(nodes);
    }

    public TreeNode getNode(String id) {
        for (TreeNode n : nodes) {
            TreeNode found = n.getTreeNode(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public boolean isRootVisible() {
        return rootVisible;
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public void expand(String nodeId) {
        if (!treeState.getExpandedNodes().contains(nodeId)) {
            treeState.getExpandedNodes().add(nodeId);
        }
    }

    public void collapse(String nodeId) {
        treeState.getExpandedNodes().remove(nodeId);
    }

    public void focusNode(TreeNode node) {
        treeState.setFocusNode(node == null ? null : toMap(node));
    }

    /** Checks the nodes given, without checking their children. */
    public void checkNodesWithoutChild(List<TreeNode> list) {
        for (TreeNode node : list) {
            boolean present = false;
            for (Map<String, Object> m : treeState.getCheckedNodes()) {
                if (node.getId() != null && node.getId().equals(m.get("id"))) {
                    present = true;
                    break;
                }
            }
            if (!present) {
                treeState.getCheckedNodes().add(toMap(node));
            }
        }
    }

    public void uncheckNodes(List<String> ids) {
        treeState.getCheckedNodes().removeIf(m -> ids.contains(m.get("id")));
    }

    private static Map<String, Object> toMap(TreeNode node) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", node.getId());
        m.put("parentid", node.getParentid());
        m.put("text", node.getText());
        return m;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return new ArrayList<>(clickListeners);
    }

    public List<TreeNodeCheckListener> getTreeNodeCheckListeners() {
        return new ArrayList<>(checkListeners);
    }

    public List<TreeNodeQueryListener> getTreeNodeQueryListeners() {
        return new ArrayList<>(queryListeners);
    }
}
