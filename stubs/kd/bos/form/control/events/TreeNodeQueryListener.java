// Stand-in for the host platform's type kd.bos.form.control.events.TreeNodeQueryListener.
package kd.bos.form.control.events;

/** Asked for the children of a node being expanded. */
public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent e);
}
