/*
 * Holds a column's freeze and visible display flags as plain mutable booleans; both read false
 * until their setters are called.
 */
package kd.epm.eb.common.applytemplatecolumn;

public class FormatColumn {
    private boolean freeze;
    private boolean visible;

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

}
