/*
 * Holds what one audit record lookup needs: a list of changed column data, a data set id, a
 * rowDimGroup map of strings to Long ids, a template id, and the detail and new switches. The
 * change list starts empty rather than null; the other objects start null and the switches false.
 */
package kd.epm.eb.common.applybill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.centralapproval.AdjustRecordColInfo;

public class AuditRecordObj {
    /**
     * Starts as an empty ArrayList so callers can add to it at once; the setter may replace it
     * with null.
     */
    private List<AdjustRecordColInfo> changeDataInfos = new ArrayList<>();
    private Long dataSetId;
    private Map<String,Long> rowDimGroup;
    private Long templateId;
    private boolean detail;
    /**
     * Read and written through isNew and setNew rather than accessors named after the field.
     */
    private boolean newValue;

    public List<AdjustRecordColInfo> getChangeDataInfos() {
        return changeDataInfos;
    }

    public void setChangeDataInfos(List<AdjustRecordColInfo> changeDataInfos) {
        this.changeDataInfos = changeDataInfos;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Map<String,Long> getRowDimGroup() {
        return rowDimGroup;
    }

    public void setRowDimGroup(Map<String,Long> rowDimGroup) {
        this.rowDimGroup = rowDimGroup;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public boolean isDetail() {
        return detail;
    }

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    public boolean isNew() {
        return newValue;
    }

    public void setNew(boolean newValue) {
        this.newValue = newValue;
    }

}
