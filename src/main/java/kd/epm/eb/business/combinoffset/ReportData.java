/*
 * Plain holder for one fetched data cell: a member code per dimension, six generic auxiliary
 * slots, the dataset id and the amount. getMember maps a dimension code or slot name to the
 * matching field, and getGroupByKey builds a text key from it so cells can be grouped by any
 * chosen set of dimensions. Setters store values as given, so any field may be null.
 */
package kd.epm.eb.business.combinoffset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * 抵销取数的一个单元格：各维度成员编码（辅助维度按 dim1~dim6 槽位）、所属数据集与金额。
 */
public class ReportData {

    private String entity;

    private String account;

    /**
     * Holds the BudgetPeriod member; getMember maps that dimension code to this field.
     */
    private String period;

    private String currency;

    private String audittrail;

    private String changetype;

    private String internalcompany;

    private String metric;

    private String version;

    private String datatype;

    /**
     * dim1 to dim6 are addressed in getMember by the slot names themselves, not by dimension
     * codes.
     */
    private String dim1;

    private String dim2;

    private String dim3;

    private String dim4;

    private String dim5;

    private String dim6;

    /**
     * Boxed, so it stays null until set.
     */
    private Long datasetID;

    /**
     * May be null, since nothing here defaults it to zero.
     */
    private BigDecimal value;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getAudittrail() {
        return audittrail;
    }

    public void setAudittrail(String audittrail) {
        this.audittrail = audittrail;
    }

    public String getChangetype() {
        return changetype;
    }

    public void setChangetype(String changetype) {
        this.changetype = changetype;
    }

    public String getInternalcompany() {
        return internalcompany;
    }

    public void setInternalcompany(String internalcompany) {
        this.internalcompany = internalcompany;
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public String getDim1() {
        return dim1;
    }

    public void setDim1(String dim1) {
        this.dim1 = dim1;
    }

    public String getDim2() {
        return dim2;
    }

    public void setDim2(String dim2) {
        this.dim2 = dim2;
    }

    public String getDim3() {
        return dim3;
    }

    public void setDim3(String dim3) {
        this.dim3 = dim3;
    }

    public String getDim4() {
        return dim4;
    }

    public void setDim4(String dim4) {
        this.dim4 = dim4;
    }

    public String getDim5() {
        return dim5;
    }

    public void setDim5(String dim5) {
        this.dim5 = dim5;
    }

    public String getDim6() {
        return dim6;
    }

    public void setDim6(String dim6) {
        this.dim6 = dim6;
    }

    public Long getDatasetID() {
        return datasetID;
    }

    public void setDatasetID(Long datasetID) {
        this.datasetID = datasetID;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    /**
     * 按维度编码（或辅助维度槽位 dim1~dim6）取成员编码，未知的键返回 null
     */
    public String getMember(String key) {
        // Switching on a null string would throw NullPointerException, so null is handled first.
        if (key == null) {
            return null;
        }
        // Matching is exact and case-sensitive. For example, 'entity' or 'Period' fall to the
        // default branch and return null.
        switch (key) {
            case "Entity":
                return entity;
            case "Account":
                return account;
            case "BudgetPeriod":
                return period;
            case "Currency":
                return currency;
            case "AuditTrail":
                return audittrail;
            case "ChangeType":
                return changetype;
            case "InternalCompany":
                return internalcompany;
            case "Metric":
                return metric;
            case "Version":
                return version;
            case "DataType":
                return datatype;
            case "dim1":
                return dim1;
            case "dim2":
                return dim2;
            case "dim3":
                return dim3;
            case "dim4":
                return dim4;
            case "dim5":
                return dim5;
            case "dim6":
                return dim6;
            default:
                return null;
        }
    }

    /**
     * 分组键：按键名排序后取各自的成员编码，以 "|" 连接；同一组键下成员相同的数据得到相同的键
     */
    public String getGroupByKey(Set<String> keys) {
        // keys must not be null, and an empty set gives an empty string.
        List<String> values = new ArrayList<>(keys.size());
        // Copying into a TreeSet sorts the keys, so equal sets give equal keys whatever their
        // iteration order. Example: keys Entity and Account with members E1 and A1 give
        // 'Account=A1|Entity=E1'.
        for (String key : new TreeSet<>(keys)) {
            // A null member or unknown key is written as 'null', so such cells still group
            // together.
            values.add(key + "=" + getMember(key));
        }
        return String.join("|", values);
    }
}
