// Stand-in for the host platform's type kd.bos.form.field.events.AfterF7SelectEvent.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** Rows were picked in a lookup list (or a value was typed in). */
public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final ListSelectedRowCollection listSelectedRowCollection;
    private final Object inputValue;
    private final int currentRowIndex;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection rows, Object inputValue, int currentRowIndex) {
        super(source);
        this.listSelectedRowCollection = rows == null ? new ListSelectedRowCollection() : rows;
        this.inputValue = inputValue;
        this.currentRowIndex = currentRowIndex;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    /** The first row picked, or null. */
    public ListSelectedRow getListSelectedRow() {
        return listSelectedRowCollection.isEmpty() ? null : listSelectedRowCollection.get(0);
    }

    public Object getInputValue() {
        return inputValue;
    }

    public int getCurrentRowIndex() {
        return currentRowIndex;
    }
}
