// Stand-in for the host platform's type kd.bos.form.control.events.TreeNodeCheckListener.
package kd.bos.form.control.events;

/** Told when a tree node is checked or unchecked. */
public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent e);
}
