/*
 * Carries the data shown for a centralized approval bill as a mutable bean: its id, number, status
 * and display status, whether it is the main bill, its approve info and chain, and sets of
 * account, entity, template and scheme ids, plans and related bill numbers. Nothing is computed
 * here. Each setter stores the reference it gets, so a collection passed in stays shared with the
 * caller. Every field stays null until set, except mainBill, which starts as false.
 */
package kd.epm.eb.common.centralapproval;

import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CentralAppShowInfo {
    /**
     * Account ids; because this is a Set, an id that is added twice is kept once.
     */
    private Set<Long> accountSet;
    /**
     * A List, so the configs keep the order and any duplicates the caller built.
     */
    private List<ApproveBillConfig> approveBillConfigs;
    private Long bizModel;
    /**
     * Nested bean that holds the element relation map and the head elements; null until set.
     */
    private CentralAppChain centralAppChain;
    private Set<Long> curCentralScheme;
    private Set<String> curPlans;
    private Set<Long> entitySet;
    private Set<String> refedBillNos;
    private Set<String> reportBillNos;
    private Set<Long> templates;
    /**
     * A primitive boolean, so a bill that was never marked reads as false.
     */
    private boolean mainBill;
    /**
     * Maps a string key to a set of long ids, stored by reference.
     */
    private Map<String,Set<Long>> appDimMemLevel;
    /**
     * Creator, modifier and approver with their dates, held in a separate bean that is null until
     * set.
     */
    private CentralAppBillApproveInfo approveInfo;
    /**
     * billShowStatus and status are two separate strings set independently, and nothing here keeps
     * them in step.
     */
    private String billShowStatus;
    private String centralBillNo;
    /**
     * A boxed Long, so a bill id that was never set is null rather than 0.
     */
    private Long billId;
    private String status;

    public Set<Long> getAccountSet() {
        return accountSet;
    }

    public void setAccountSet(Set<Long> accountSet) {
        this.accountSet = accountSet;
    }

    public List<ApproveBillConfig> getApproveBillConfigs() {
        return approveBillConfigs;
    }

    public void setApproveBillConfigs(List<ApproveBillConfig> approveBillConfigs) {
        this.approveBillConfigs = approveBillConfigs;
    }

    public Long getBizModel() {
        return bizModel;
    }

    public void setBizModel(Long bizModel) {
        this.bizModel = bizModel;
    }

    public CentralAppChain getCentralAppChain() {
        return centralAppChain;
    }

    public void setCentralAppChain(CentralAppChain centralAppChain) {
        this.centralAppChain = centralAppChain;
    }

    public Set<Long> getCurCentralScheme() {
        return curCentralScheme;
    }

    public void setCurCentralScheme(Set<Long> curCentralScheme) {
        this.curCentralScheme = curCentralScheme;
    }

    public Set<String> getCurPlans() {
        return curPlans;
    }

    public void setCurPlans(Set<String> curPlans) {
        this.curPlans = curPlans;
    }

    public Set<Long> getEntitySet() {
        return entitySet;
    }

    public void setEntitySet(Set<Long> entitySet) {
        this.entitySet = entitySet;
    }

    public Set<String> getRefedBillNos() {
        return refedBillNos;
    }

    public void setRefedBillNos(Set<String> refedBillNos) {
        this.refedBillNos = refedBillNos;
    }

    public Set<String> getReportBillNos() {
        return reportBillNos;
    }

    public void setReportBillNos(Set<String> reportBillNos) {
        this.reportBillNos = reportBillNos;
    }

    public Set<Long> getTemplates() {
        return templates;
    }

    public void setTemplates(Set<Long> templates) {
        this.templates = templates;
    }

    public boolean isMainBill() {
        return mainBill;
    }

    public void setMainBill(boolean mainBill) {
        this.mainBill = mainBill;
    }

    public Map<String,Set<Long>> getAppDimMemLevel() {
        return appDimMemLevel;
    }

    public void setAppDimMemLevel(Map<String,Set<Long>> appDimMemLevel) {
        this.appDimMemLevel = appDimMemLevel;
    }

    public CentralAppBillApproveInfo getApproveInfo() {
        return approveInfo;
    }

    public void setApproveInfo(CentralAppBillApproveInfo approveInfo) {
        this.approveInfo = approveInfo;
    }

    public String getBillShowStatus() {
        return billShowStatus;
    }

    public void setBillShowStatus(String billShowStatus) {
        this.billShowStatus = billShowStatus;
    }

    public String getCentralBillNo() {
        return centralBillNo;
    }

    public void setCentralBillNo(String centralBillNo) {
        this.centralBillNo = centralBillNo;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
