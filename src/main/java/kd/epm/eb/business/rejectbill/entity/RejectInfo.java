package kd.epm.eb.business.rejectbill.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Map;

/**
 * The content of the notice that a rejection adjustment was handled: the bills, the node, and per changed row its members and the values before and after.
 */
public class RejectInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String rejectBillNo;
    private String approveBillNo;
    private String rejectNodeName;
    /**
     * There is one entry per changed row. It is null until set.
     */
    private List<RejectRowInfo> rowInfo;

    /**
     * A changed row: its members (dimension title -> member name) and the changed columns.
     */
    public static class RejectRowInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private Map<String, String> rowInfo;
        /**
         * There is one entry per changed column of the row. It is null until set.
         */
        private List<RejectInfoDetail> colInfos;

        public Map<String, String> getRowInfo() {
            return rowInfo;
        }

        public void setRowInfo(Map<String, String> rowInfo) {
            this.rowInfo = rowInfo;
        }

        public List<RejectInfoDetail> getColInfos() {
            return colInfos;
        }

        public void setColInfos(List<RejectInfoDetail> colInfos) {
            this.colInfos = colInfos;
        }
    }

    /**
     * A changed column of a row: its title and the formatted values before and after.
     */
    public static class RejectInfoDetail implements Serializable {

        private static final long serialVersionUID = 1L;

        private String colName;
        /**
         * Before and after values are kept as formatted text, not numbers, so they are shown as
         * given.
         */
        private String preAdjust;
        private String afterAdjust;

        public String getColName() {
            return colName;
        }

        public void setColName(String colName) {
            this.colName = colName;
        }

        public String getPreAdjust() {
            return preAdjust;
        }

        public void setPreAdjust(String preAdjust) {
            this.preAdjust = preAdjust;
        }

        public String getAfterAdjust() {
            return afterAdjust;
        }

        public void setAfterAdjust(String afterAdjust) {
            this.afterAdjust = afterAdjust;
        }
    }

    public String getRejectBillNo() {
        return rejectBillNo;
    }

    public void setRejectBillNo(String rejectBillNo) {
        this.rejectBillNo = rejectBillNo;
    }

    public String getApproveBillNo() {
        return approveBillNo;
    }

    public void setApproveBillNo(String approveBillNo) {
        this.approveBillNo = approveBillNo;
    }

    public String getRejectNodeName() {
        return rejectNodeName;
    }

    public void setRejectNodeName(String rejectNodeName) {
        this.rejectNodeName = rejectNodeName;
    }

    public List<RejectRowInfo> getRowInfo() {
        return rowInfo;
    }

    public void setRowInfo(List<RejectRowInfo> rowInfo) {
        this.rowInfo = rowInfo;
    }
}
