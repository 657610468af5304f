// Stand-in for the host platform's type kd.bos.form.control.events.TreeNodeClickListener.
package kd.bos.form.control.events;

/** Told when a tree node is clicked. */
public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent e);
}
