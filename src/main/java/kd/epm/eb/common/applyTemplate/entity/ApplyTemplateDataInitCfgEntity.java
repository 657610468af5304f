/*
 * Names what data initialisation covers: a set of column keys and a set of dimension ids, both
 * null until set and held as given.
 */
package kd.epm.eb.common.applyTemplate.entity;

import java.util.Set;
public class ApplyTemplateDataInitCfgEntity {
    private Set<String> columnKeys;
    private Set<Long> dimIds;

    public Set<String> getColumnKeys() {
        return columnKeys;
    }

    public void setColumnKeys(Set<String> columnKeys) {
        this.columnKeys = columnKeys;
    }

    public Set<Long> getDimIds() {
        return dimIds;
    }

    public void setDimIds(Set<Long> dimIds) {
        this.dimIds = dimIds;
    }

}
