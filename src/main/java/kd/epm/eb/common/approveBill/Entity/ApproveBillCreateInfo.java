/*
 * Holds a bill number, a status string, a set of template ids, approve type and version longs and
 * a long id, with plain getters and setters that check nothing.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.Set;
import java.util.HashSet;

public class ApproveBillCreateInfo {
    private String billNo;
    private String billStatus;
    /**
     * Kept as the set passed in and null until set; this class implies no order, whereas
     * ApproveBillQuery fills ApproveBillInfo templates with an ordered LinkedHashSet.
     */
    private Set<Long> templates;
    private long approveType;
    private long approveTypeVersion;
    /**
     * Primitive, so an unset id reads 0, whereas ApproveBillInfo's boxed billId reads null.
     */
    private long id;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public Set<Long> getTemplates() {
        return templates;
    }

    public void setTemplates(Set<Long> templates) {
        this.templates = templates;
    }

    public long getApproveType() {
        return approveType;
    }

    public void setApproveType(long approveType) {
        this.approveType = approveType;
    }

    public long getApproveTypeVersion() {
        return approveTypeVersion;
    }

    public void setApproveTypeVersion(long approveTypeVersion) {
        this.approveTypeVersion = approveTypeVersion;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

}
