/*
 * Carries one line of an adjustment's balance check as a serializable bean: a business number, a
 * by-model flag, org, account, metric, period and custom dimension names and numbers, a group
 * name, a control type, a beyond flag string and four amounts. Nothing is computed here. The
 * balance is stored as given, not derived from the other amounts.
 */
package kd.epm.eb.common.dao.adjust;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One line of the balance check of an adjustment: the members and the budget, occupation, execution and balance.
 */
public class AdjustCheckBalancePojo implements Serializable {

    /**
     * Fixed serialization version: serialized lines stay readable by a class whose fields are
     * still compatible; changing it makes old streams fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String bizNumber;
    /**
     * A primitive boolean, so it is false until set.
     */
    private boolean ebByModel;
    private String entityNumber;
    private String entityName;
    /**
     * Boxed, so it may be null; unboxing it, for example to compare lines, throws on a line where
     * it was never set.
     */
    private Integer entitySeq;
    private String accountNumber;
    private String accountName;
    private String metricNumber;
    private String metricName;
    /**
     * period and periodNumber are two separate strings, set independently.
     */
    private String period;
    private String periodNumber;
    /**
     * Custom dimension text is held as two strings, one for names and one for long numbers, each
     * set independently.
     */
    private String customDimsName;
    private String customDimsLongNumber;
    private String groupName;
    private String controlType;
    /**
     * A string rather than a boolean, holding whatever value the caller stores.
     */
    private String beyondFlag;
    /**
     * Amounts are BigDecimal, so they hold exact decimal values; each is null until set, so
     * arithmetic on an unset amount throws.
     */
    private BigDecimal adjustCheckBudget;
    private BigDecimal adjustCheckOccupation;
    private BigDecimal execute;
    /**
     * Stored as given; no setter recomputes it when the other amounts change.
     */
    private BigDecimal adjustCheckBalance;

    public String getBizNumber() {
        return bizNumber;
    }

    public void setBizNumber(String bizNumber) {
        this.bizNumber = bizNumber;
    }

    public boolean isEbByModel() {
        return ebByModel;
    }

    public void setEbByModel(boolean ebByModel) {
        this.ebByModel = ebByModel;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Integer getEntitySeq() {
        return entitySeq;
    }

    public void setEntitySeq(Integer entitySeq) {
        this.entitySeq = entitySeq;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getMetricNumber() {
        return metricNumber;
    }

    public void setMetricNumber(String metricNumber) {
        this.metricNumber = metricNumber;
    }

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public String getCustomDimsName() {
        return customDimsName;
    }

    public void setCustomDimsName(String customDimsName) {
        this.customDimsName = customDimsName;
    }

    public String getCustomDimsLongNumber() {
        return customDimsLongNumber;
    }

    public void setCustomDimsLongNumber(String customDimsLongNumber) {
        this.customDimsLongNumber = customDimsLongNumber;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getBeyondFlag() {
        return beyondFlag;
    }

    public void setBeyondFlag(String beyondFlag) {
        this.beyondFlag = beyondFlag;
    }

    public BigDecimal getAdjustCheckBudget() {
        return adjustCheckBudget;
    }

    public void setAdjustCheckBudget(BigDecimal adjustCheckBudget) {
        this.adjustCheckBudget = adjustCheckBudget;
    }

    public BigDecimal getAdjustCheckOccupation() {
        return adjustCheckOccupation;
    }

    public void setAdjustCheckOccupation(BigDecimal adjustCheckOccupation) {
        this.adjustCheckOccupation = adjustCheckOccupation;
    }

    public BigDecimal getExecute() {
        return execute;
    }

    public void setExecute(BigDecimal execute) {
        this.execute = execute;
    }

    public BigDecimal getAdjustCheckBalance() {
        return adjustCheckBalance;
    }

    public void setAdjustCheckBalance(BigDecimal adjustCheckBalance) {
        this.adjustCheckBalance = adjustCheckBalance;
    }
}
