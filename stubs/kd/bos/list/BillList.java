// Stand-in for the host platform's type kd.bos.list.BillList.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

/** The list control of a bill list page: its selected rows and refresh count. */
public class BillList extends Control {

    private String billFormId;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private int refreshCount;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Reloads the list's rows. */
    public void refresh() {
        // Unlike the platform, this stub reloads no rows.
        refreshCount++;
        selectedRows.clear();
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
