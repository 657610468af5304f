// Stand-in for the host platform's type kd.bos.entity.datamodel.ListSelectedRowCollection.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** The rows picked in a list. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    private boolean clearFlag;

    /** Whether the rows replace the field's value (true) or are added to it. */
    public boolean isClearFlag() {
        return clearFlag;
    }

    public void setClearFlag(boolean clearFlag) {
        this.clearFlag = clearFlag;
    }

    /** The primary keys of the rows, in order. */
    public Object[] getPrimaryKeyValues() {
        Object[] out = new Object[size()];
        for (int i = 0; i < size(); i++) {
            out[i] = get(i).getPrimaryKeyValue();
        }
        return out;
    }
}
