/*
 * Describes one offset rule: its model and business model, catalog, currency, metrics, audit
 * trails, assist dimensions, orgs, variance handling and the sender, receiver and variance
 * accounts. Accounts are held both as resolved AccountMember objects and as number strings. The
 * fastjson annotations keep the AccountMember getters out of JSON output and the setters out of
 * JSON input, so JSON carries only the numbers. The number getters prefer the resolved objects
 * whenever they are set. isMultiMetrics and isUnilateral derive flags from other fields, and
 * toString builds a one-line text dump.
 */
package kd.epm.eb.business.combinoffset;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.impl.AccountMember;
import kd.epm.eb.common.enums.VarhandleEnum;
import kd.epm.eb.common.utils.StringUtils;

public class OffsetRule implements Serializable {

    /**
     * Id fields default to 0L rather than null, so an unset id reads as 0.
     */
    private Long id = 0L;

    private String number;

    private String name;

    private String description;

    private Long catalogID = 0L;

    /**
     * 所属模型
     */
    private Long modelID = 0L;

    /**
     * 所属业务模型
     */
    private Long busmodelID = 0L;

    private Long audittrailID = 0L;

    private Long destaudittrailID = 0L;

    /**
     * 币别
     */
    private Long currencyID = 0L;
    /**
     * 辅助指标id
     */
    private Long metricID = 0L;
    /**
     * 数量指标id
     */
    private Long metricqtyID = 0L;

    /**
     * 使用视图的id
     */
    private Long entityViewId = 0L;

    private List<String> assistdims;
    /**
     * 挂差方式
     */
    private VarhandleEnum varhandle;

    private Long varhandleAccountID = 0L;

    private List<AccountMember> senderAccounts;

    private List<AccountMember> recvAccounts;

    private AccountMember varhandleAccount;

    private List<String> orgs;

    private String offsetCatalog;

    private String currency;

    private String metric;

    private String metricqty;

    private String audittrail;

    private String destaudittrail;

    /**
     * Filled from input such as JSON, and read only while senderAccounts is null.
     */
    private List<String> senderAccountNumbers;

    private List<String> recvAccountNumbers;
    /**
     * Read only while varhandleAccount is null.
     */
    private String varhandleAccountNumber;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getCatalogID() {
        return catalogID;
    }

    public void setCatalogID(Long catalogID) {
        this.catalogID = catalogID;
    }

    public Long getModelID() {
        return modelID;
    }

    public void setModelID(Long modelID) {
        this.modelID = modelID;
    }

    public Long getBusmodelID() {
        return busmodelID;
    }

    public void setBusmodelID(Long busmodelID) {
        this.busmodelID = busmodelID;
    }

    public Long getAudittrailID() {
        return audittrailID;
    }

    public void setAudittrailID(Long audittrailID) {
        this.audittrailID = audittrailID;
    }

    public Long getDestaudittrailID() {
        return destaudittrailID;
    }

    public void setDestaudittrailID(Long destaudittrailID) {
        this.destaudittrailID = destaudittrailID;
    }

    public String getDestaudittrail() {
        return destaudittrail;
    }

    public void setDestaudittrail(String destaudittrail) {
        this.destaudittrail = destaudittrail;
    }

    public List<String> getAssistdims() {
        return assistdims;
    }

    public void setAssistdims(List<String> assistdims) {
        this.assistdims = assistdims;
    }

    public VarhandleEnum getVarhandle() {
        return varhandle;
    }

    public void setVarhandle(VarhandleEnum varhandle) {
        this.varhandle = varhandle;
    }

    public Long getVarhandleAccountID() {
        return varhandleAccountID;
    }

    public void setVarhandleAccountID(Long varhandleAccountID) {
        this.varhandleAccountID = varhandleAccountID;
    }

    /**
     * Left out of JSON output; the accounts appear there only as numbers, through
     * getSenderAccountNumbers.
     */
    @JSONField(serialize = false)
    public List<AccountMember> getSenderAccounts() {
        return senderAccounts;
    }

    /**
     * Ignored by JSON input, so after parsing senderAccounts stays null and the number list is
     * used.
     */
    @JSONField(deserialize = false)
    public void setSenderAccounts(List<AccountMember> senderAccounts) {
        this.senderAccounts = senderAccounts;
    }

    @JSONField(serialize = false)
    public List<AccountMember> getRecvAccounts() {
        return recvAccounts;
    }

    @JSONField(deserialize = false)
    public void setRecvAccounts(List<AccountMember> recvAccounts) {
        this.recvAccounts = recvAccounts;
    }

    public List<String> getOrgs() {
        return orgs;
    }

    public void setOrgs(List<String> orgs) {
        this.orgs = orgs;
    }

    public String getOffsetCatalog() {
        return offsetCatalog;
    }

    public void setOffsetCatalog(String offsetCatalog) {
        this.offsetCatalog = offsetCatalog;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public String getAudittrail() {
        return audittrail;
    }

    public void setAudittrail(String audittrail) {
        this.audittrail = audittrail;
    }

    @JSONField(serialize = false)
    public AccountMember getVarhandleAccount() {
        return varhandleAccount;
    }

    /**
     * Derived from varhandleAccount when it is set; otherwise the value set through
     * setVarhandleAccountNumber is returned.
     */
    public String getVarhandleAccountNumber() {

        return varhandleAccount == null ? varhandleAccountNumber : varhandleAccount.getNumber();
    }

    public void setVarhandleAccountNumber(String varhandleAccountNumber) {
        this.varhandleAccountNumber = varhandleAccountNumber;
    }

    /**
     * Ignored by JSON input, so after parsing getVarhandleAccountNumber falls back to the stored
     * number.
     */
    @JSONField(deserialize = false)
    public void setVarhandleAccount(AccountMember varhandleAccount) {
        this.varhandleAccount = varhandleAccount;
    }

    public Long getCurrencyID() {
        return currencyID;
    }

    public void setCurrencyID(Long currencyID) {
        this.currencyID = currencyID;
    }

    public Long getMetricID() {
        return metricID;
    }

    public void setMetricID(Long metricID) {
        this.metricID = metricID;
    }

    /**
     * Derived from senderAccounts when they are set; otherwise senderAccountNumbers is returned,
     * as after JSON input, where only the number lists are filled.
     */
    public List<String> getSenderAccountNumbers() {
        // When resolved accounts exist, a new list is built on each call, so editing it does not
        // change the rule. Otherwise the stored list itself is returned.
        return senderAccounts==null?senderAccountNumbers:senderAccounts.stream().map(e->e.getNumber()).collect(Collectors.toList());
    }

    public void setSenderAccountNumbers(List<String> senderAccountNumbers) {
        this.senderAccountNumbers = senderAccountNumbers;
    }

    /**
     * Same as the sender list: computed from recvAccounts when they are set, otherwise the stored
     * number list is returned.
     */
    public List<String> getRecvAccountNumbers() {
        return recvAccounts==null?recvAccountNumbers:recvAccounts.stream().map(e->e.getNumber()).collect(Collectors.toList());
    }

    public void setRecvAccountNumbers(List<String> recvAccountNumbers) {
        this.recvAccountNumbers = recvAccountNumbers;
    }

    public Long getMetricqtyID() {
        return metricqtyID;
    }


    public void setMetricqtyID(Long metricqtyID) {
        this.metricqtyID = metricqtyID;
    }


    public String getMetricqty() {
        return metricqty;
    }


    public void setMetricqty(String metricqty) {
        this.metricqty = metricqty;
    }

    /**
     * Checks the metric and metricqty number strings with StringUtils.isNotEmpty; the ids metricID
     * and metricqtyID are not consulted.
     */
    public boolean isMultiMetrics(){
        return StringUtils.isNotEmpty(getMetric()) && StringUtils.isNotEmpty(getMetricqty());
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public void setEntityViewId(Long entityViewId) {
        this.entityViewId = entityViewId;
    }

    /**
     * 单方抵销
     */
    private boolean unilateral = false;

    public void setUnilateral(boolean unilateral) {
        this.unilateral = unilateral;
    }

    /**
     * True only when the flag is set and varhandle is USEBIG. After setUnilateral(true), any other
     * handling, or a null varhandle, still gives false.
     */
    public boolean isUnilateral() {
        return this.unilateral && this.varhandle == VarhandleEnum.USEBIG;
    }





    /**
     * Joins the header fields with "!", and null fields print as "null". It uses the stored
     * varhandleAccountNumber field, not the value derived from varhandleAccount. The account
     * sections list only resolved AccountMember objects, so number-only lists are not printed.
     * Each list section appears only when its list is non-null, with every item followed by ";".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("rule header info:");
        sb.append(number + "!"
                + name + "!"
                + offsetCatalog + "!"
                + currency + "!"
                + metric + "!"
                + metricqty + "!"
                + audittrail + "!"
                + destaudittrail + "!"
                + varhandle + "!"
                + varhandleAccountNumber);
        if (assistdims != null) {
            sb.append(" rule assistdims:");
            assistdims.forEach(e -> sb.append(e).append(";"));
        }
        if (senderAccounts != null) {
            sb.append(" rule senderAccounts:");
            senderAccounts.forEach(e -> sb.append(e.getNumber()).append(";"));
        }
        if (recvAccounts != null) {
            sb.append(" rule recvAccounts:");
            recvAccounts.forEach(e -> sb.append(e.getNumber()).append(";"));
        }
        if (orgs != null) {
            sb.append(" rule orgs:");
            orgs.forEach(e -> sb.append(e).append(";"));
        }
        return sb.toString();
    }
}
