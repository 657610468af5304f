package kd.epm.eb.business.ebupgrades.context;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Old rows of one entity kept during an upgrade for later steps: the entity (table) they come from, its physical table, the fields read and the rows.
 */
public class OldDataContext {

    /**
     * The entity name ModelContext keeps this context under.
     */
    private String table;
    /**
     * The physical table behind that entity.
     */
    private String realTable;
    /**
     * The fields that were read into oldData.
     */
    private ArrayList<String> selectFields;
    private List<DynamicObject> oldData;

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getRealTable() {
        return realTable;
    }

    public void setRealTable(String realTable) {
        this.realTable = realTable;
    }

    public ArrayList<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(ArrayList<String> selectFields) {
        this.selectFields = selectFields;
    }

    public List<DynamicObject> getOldData() {
        return oldData;
    }

    public void setOldData(List<DynamicObject> oldData) {
        this.oldData = oldData;
    }
}
