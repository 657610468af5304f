/*
 * Bundles a template's columns with its subtotal setup, its business table configs and a
 * string-to-string entity info map. The columns are a Collection of BaseColumn, so each element
 * can be any column subclass, and iteration order is whatever the supplied collection keeps. All
 * four fields start null, and the setters store the given objects without copying them.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.applyTemplate.entity.subtotal.ApplyTemplateSubTotal;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;

public class ColumnList {
    private ApplyTemplateSubTotal applyTemplateSubTotal;
    private List<BizTableConfig> bizTableConfigList;
    private Collection<BaseColumn> columns;
    private Map<String, String> entityinfomap;

    public ApplyTemplateSubTotal getApplyTemplateSubTotal() {
        return applyTemplateSubTotal;
    }

    public void setApplyTemplateSubTotal(ApplyTemplateSubTotal applyTemplateSubTotal) {
        this.applyTemplateSubTotal = applyTemplateSubTotal;
    }

    public List<BizTableConfig> getBizTableConfigList() {
        return bizTableConfigList;
    }

    public void setBizTableConfigList(List<BizTableConfig> bizTableConfigList) {
        this.bizTableConfigList = bizTableConfigList;
    }

    public Collection<BaseColumn> getColumns() {
        return columns;
    }

    public void setColumns(Collection<BaseColumn> columns) {
        this.columns = columns;
    }

    public Map<String, String> getEntityinfomap() {
        return entityinfomap;
    }

    public void setEntityinfomap(Map<String, String> entityinfomap) {
        this.entityinfomap = entityinfomap;
    }

}
