/*
 * Holds an approval record for one bill: its bill number, model, id and a list of
 * ApproveRecordEntry rows.
 */
package kd.epm.eb.common.centralapproval;

import java.util.List;

public class ApproveRecord {
    private List<ApproveRecordEntry> approveRecordEntries;
    private String billNo;
    private long id;
    /**
     * Boxed and possibly null, unlike the primitive id.
     */
    private Long model;

    public ApproveRecord() {
    }

    /**
     * Stores approveBillNo in billNo; the id stays 0 and the entry list stays null until they are
     * set.
     */
    public ApproveRecord(String approveBillNo, Long model) {
        this.billNo = approveBillNo;
        this.model = model;
    }

    public List<ApproveRecordEntry> getApproveRecordEntries() {
        return approveRecordEntries;
    }

    public void setApproveRecordEntries(List<ApproveRecordEntry> approveRecordEntries) {
        this.approveRecordEntries = approveRecordEntries;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

}
