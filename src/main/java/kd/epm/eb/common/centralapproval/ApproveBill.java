/*
 * Carries one centralized approval bill: the header data (number, name, status, model, year,
 * version, orgs, creator and auditor with their dates), the ApproveBillEntry rows, the
 * ApproveBillConfig items, and the central plans being processed or waited on. The fields
 * mainbill, hasSubitems, parentId and subStatusEnum sit beside these for main bills and their sub
 * items. The accessors store and return references without checks or copies.
 */
package kd.epm.eb.common.centralapproval;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApproveBill {
    private List<ApproveBillEntry> approveBillEntries;
    /**
     * Each ApproveBillConfig carries an approve type, a template, a central org and member
     * matches. The list is stored as passed, so later edits by the caller show through here.
     */
    private List<ApproveBillConfig> approveconfig;
    private Set<Long> approvetypes;
    private Date auditDate;
    private long auditor;
    private long bailadminorg;
    private String billNo;
    /**
     * Printing or concatenating this status yields its stored number, not its name, because
     * AppBillStatusEnum overrides toString; for example, AUDITED appends "D". Reading a number
     * back through getStatusByNumber returns null for an unknown number.
     */
    private AppBillStatusEnum billStatus;
    private long bizModelId;
    /**
     * Keyed by a Long with a set of strings per key, whereas centralWaitPlan is a flat set of
     * strings; nothing here moves entries between the two.
     */
    private Map<Long,Set<String>> centralProcessPlan;
    private Set<String> centralWaitPlan;
    private long centralorg;
    private Date createDate;
    private long creator;
    private String curNode;
    private long datatype;
    /**
     * Boxed, so a bill built by the no-argument constructor has a null id; parentId is boxed the
     * same way. The other ids are primitive longs that read 0 when unset.
     */
    private Long id;
    private long model;
    private long modifier;
    private Date modifyDate;
    private String name;
    private Long parentId;
    private long reportEntity;
    private long reportScheme;
    private String splitnode;
    /**
     * Starts at NONE rather than null, matching what AppBillSubStatusEnum.getStatusByNumber
     * returns for an empty or unknown number; setSubStatusEnum still stores null if it is given
     * null.
     */
    private AppBillSubStatusEnum subStatusEnum = AppBillSubStatusEnum.NONE;
    private long version;
    private long year;
    private boolean hasSubitems;
    /**
     * Both flags default to false, so a new bill is marked as neither a main bill nor one with sub
     * items until they are set.
     */
    private boolean mainbill;

    public ApproveBill() {
    }

    /**
     * The long id is boxed into the Long field; every other field keeps its default, including
     * subStatusEnum at NONE.
     */
    public ApproveBill(long id, String name, String billNo) {
        this.id = id;
        this.name = name;
        this.billNo = billNo;
    }

    public List<ApproveBillEntry> getApproveBillEntries() {
        return approveBillEntries;
    }

    public void setApproveBillEntries(List<ApproveBillEntry> approveBillEntries) {
        this.approveBillEntries = approveBillEntries;
    }

    public List<ApproveBillConfig> getApproveconfig() {
        return approveconfig;
    }

    public void setApproveconfig(List<ApproveBillConfig> approveconfig) {
        this.approveconfig = approveconfig;
    }

    public Set<Long> getApprovetypes() {
        return approvetypes;
    }

    public void setApprovetypes(Set<Long> approvetypes) {
        this.approvetypes = approvetypes;
    }

    public Date getAuditDate() {
        return auditDate;
    }

    public void setAuditDate(Date auditDate) {
        this.auditDate = auditDate;
    }

    public long getAuditor() {
        return auditor;
    }

    public void setAuditor(long auditor) {
        this.auditor = auditor;
    }

    public long getBailadminorg() {
        return bailadminorg;
    }

    public void setBailadminorg(long bailadminorg) {
        this.bailadminorg = bailadminorg;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public AppBillStatusEnum getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(AppBillStatusEnum billStatus) {
        this.billStatus = billStatus;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Map<Long,Set<String>> getCentralProcessPlan() {
        return centralProcessPlan;
    }

    public void setCentralProcessPlan(Map<Long,Set<String>> centralProcessPlan) {
        this.centralProcessPlan = centralProcessPlan;
    }

    public Set<String> getCentralWaitPlan() {
        return centralWaitPlan;
    }

    public void setCentralWaitPlan(Set<String> centralWaitPlan) {
        this.centralWaitPlan = centralWaitPlan;
    }

    public long getCentralorg() {
        return centralorg;
    }

    public void setCentralorg(long centralorg) {
        this.centralorg = centralorg;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public long getCreator() {
        return creator;
    }

    public void setCreator(long creator) {
        this.creator = creator;
    }

    public String getCurNode() {
        return curNode;
    }

    public void setCurNode(String curNode) {
        this.curNode = curNode;
    }

    public long getDatatype() {
        return datatype;
    }

    public void setDatatype(long datatype) {
        this.datatype = datatype;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getModel() {
        return model;
    }

    /**
     * Takes a primitive long, so passing a null Long from AppAdjustRecord.getModel or
     * ApproveRecord.getModel throws NullPointerException on unboxing.
     */
    public void setModel(long model) {
        this.model = model;
    }

    public long getModifier() {
        return modifier;
    }

    public void setModifier(long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public long getReportEntity() {
        return reportEntity;
    }

    public void setReportEntity(long reportEntity) {
        this.reportEntity = reportEntity;
    }

    public long getReportScheme() {
        return reportScheme;
    }

    public void setReportScheme(long reportScheme) {
        this.reportScheme = reportScheme;
    }

    public String getSplitnode() {
        return splitnode;
    }

    public void setSplitnode(String splitnode) {
        this.splitnode = splitnode;
    }

    public AppBillSubStatusEnum getSubStatusEnum() {
        return subStatusEnum;
    }

    public void setSubStatusEnum(AppBillSubStatusEnum subStatusEnum) {
        this.subStatusEnum = subStatusEnum;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public long getYear() {
        return year;
    }

    public void setYear(long year) {
        this.year = year;
    }

    public boolean isHasSubitems() {
        return hasSubitems;
    }

    public void setHasSubitems(boolean hasSubitems) {
        this.hasSubitems = hasSubitems;
    }

    public boolean isMainbill() {
        return mainbill;
    }

    public void setMainbill(boolean mainbill) {
        this.mainbill = mainbill;
    }

}
