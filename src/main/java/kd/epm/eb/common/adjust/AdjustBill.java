/*
 * Carries the header of a budget adjustment bill (its id, number, type, actual flag and the base
 * records it is set on, each as id, name and number) together with its detail rows, as one object
 * passed between the adjustment code.
 */
package kd.epm.eb.common.adjust;

import java.util.List;

public class AdjustBill {
    /**
     * A primitive, so it reads 0 until set rather than null.
     */
    private long billId;
    private String billNumber;
    /**
     * A plain string; nothing here ties it to the adjustment bill kinds enum.
     */
    private String billType;
    /**
     * Each BasicData field is null until set, so callers reading a name or number must check it
     * first.
     */
    private BasicData bizModel;
    private BasicData changeType;
    private BasicData currency;
    private BasicData dataType;
    /**
     * Null until set; the getter hands out this same list, so adding or removing rows through it
     * changes the bill.
     */
    private List<AdjustBillDetail> detailList;
    private BasicData model;
    private BasicData version;
    private BasicData year;
    /**
     * Defaults to false when never set.
     */
    private boolean actual;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public BasicData getBizModel() {
        return bizModel;
    }

    public void setBizModel(BasicData bizModel) {
        this.bizModel = bizModel;
    }

    public BasicData getChangeType() {
        return changeType;
    }

    public void setChangeType(BasicData changeType) {
        this.changeType = changeType;
    }

    public BasicData getCurrency() {
        return currency;
    }

    public void setCurrency(BasicData currency) {
        this.currency = currency;
    }

    public BasicData getDataType() {
        return dataType;
    }

    public void setDataType(BasicData dataType) {
        this.dataType = dataType;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<AdjustBillDetail> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<AdjustBillDetail> detailList) {
        this.detailList = detailList;
    }

    public BasicData getModel() {
        return model;
    }

    public void setModel(BasicData model) {
        this.model = model;
    }

    public BasicData getVersion() {
        return version;
    }

    public void setVersion(BasicData version) {
        this.version = version;
    }

    public BasicData getYear() {
        return year;
    }

    public void setYear(BasicData year) {
        this.year = year;
    }

    public boolean isActual() {
        return actual;
    }

    public void setActual(boolean actual) {
        this.actual = actual;
    }

}
