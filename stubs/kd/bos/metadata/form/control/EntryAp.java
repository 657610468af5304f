// Stand-in for the host platform's type kd.bos.metadata.form.control.EntryAp.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;

/** The design of an entry grid: its columns and column groups, paging and sequence column. */
public class EntryAp extends ContainerAp<EntryGrid> {

    private int pageRow = 100;
    private int orderAndFilter;
    private boolean showSeq;

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public int getOrderAndFilter() {
        return orderAndFilter;
    }

    public void setOrderAndFilter(int orderAndFilter) {
        this.orderAndFilter = orderAndFilter;
    }

    public boolean isShowSeq() {
        return showSeq;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    /** The grid as the client receives it: "columns" holds one map per column or column group. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        m.remove("items");
        List<Map<String, Object>> columns = new ArrayList<>();
        for (ControlAp<?> item : getItems()) {
            columns.add(item.createControl());
        }
        m.put("type", "entrygrid");
        m.put("columns", columns);
        m.put("pageRow", pageRow);
        m.put("showSeq", showSeq);
        return m;
    }
}
