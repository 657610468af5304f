/*
 * Carries a list of row value arrays together with a map from string keys to RowDataStatus
 * entries, each a row index plus a detail flag; both fields start null and are stored as given.
 */
package kd.epm.eb.common.applybill;

import java.util.Map;
import java.util.List;
public class DetailMembBillData {
    private List<Object[]> allRowData;
    private Map<String, RowDataStatus> detailRowStatus;

    public List<Object[]> getAllRowData() {
        return allRowData;
    }

    public void setAllRowData(List<Object[]> allRowData) {
        this.allRowData = allRowData;
    }

    public Map<String, RowDataStatus> getDetailRowStatus() {
        return detailRowStatus;
    }

    public void setDetailRowStatus(Map<String, RowDataStatus> detailRowStatus) {
        this.detailRowStatus = detailRowStatus;
    }

}
