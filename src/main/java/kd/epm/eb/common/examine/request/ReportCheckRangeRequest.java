/*
 * Asks for check ranges of one model over a list of SchemeOrTaskReqeust entries, controlled by the
 * includeNotLeaf flag.
 */
package kd.epm.eb.common.examine.request;

import java.util.List;

public class ReportCheckRangeRequest {
    private boolean includeNotLeaf;
    private Long model;
    private List<SchemeOrTaskReqeust> reportList;

    /**
     * The getter is named get rather than is; the flag defaults to false.
     */
    public boolean getIncludeNotLeaf() {
        return includeNotLeaf;
    }

    public void setIncludeNotLeaf(boolean includeNotLeaf) {
        this.includeNotLeaf = includeNotLeaf;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public List<SchemeOrTaskReqeust> getReportList() {
        return reportList;
    }

    public void setReportList(List<SchemeOrTaskReqeust> reportList) {
        this.reportList = reportList;
    }

}
