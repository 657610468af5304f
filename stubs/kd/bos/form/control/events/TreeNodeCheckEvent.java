// Stand-in for the host platform's type kd.bos.form.control.events.TreeNodeCheckEvent.
package kd.bos.form.control.events;

/** A tree node was checked or unchecked. */
public class TreeNodeCheckEvent extends TreeNodeEvent {
    private static final long serialVersionUID = 1L;

    private final boolean checked;

    public TreeNodeCheckEvent(Object source, Object parentNodeId, Object nodeId, boolean checked) {
        super(source, parentNodeId, nodeId);
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }
}
