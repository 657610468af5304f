/*
 * Holds one row of an approval bill: the entity and central entity, the template, the report the
 * row came from with its bill number, type, reporter and date, and the summary bill number.
 */
package kd.epm.eb.common.centralapproval;

import java.util.Date;

public class ApproveBillEntry {
    private long centralEntity;
    private long entity;
    /**
     * Unlike ApproveBill's boxed id, this id is a primitive long, so an unset entry reads 0;
     * entity, centralEntity, reporter and template also default to 0.
     */
    private long id;
    private String reportBillNo;
    /**
     * The Date is stored by reference, and java.util.Date is mutable, so a caller that changes it
     * later changes the entry too.
     */
    private Date reportDate;
    private String reportType;
    private long reporter;
    private String sumBillNo;
    private long template;

    public long getCentralEntity() {
        return centralEntity;
    }

    public void setCentralEntity(long centralEntity) {
        this.centralEntity = centralEntity;
    }

    public long getEntity() {
        return entity;
    }

    public void setEntity(long entity) {
        this.entity = entity;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getReportBillNo() {
        return reportBillNo;
    }

    public void setReportBillNo(String reportBillNo) {
        this.reportBillNo = reportBillNo;
    }

    public Date getReportDate() {
        return reportDate;
    }

    public void setReportDate(Date reportDate) {
        this.reportDate = reportDate;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public long getReporter() {
        return reporter;
    }

    public void setReporter(long reporter) {
        this.reporter = reporter;
    }

    public String getSumBillNo() {
        return sumBillNo;
    }

    public void setSumBillNo(String sumBillNo) {
        this.sumBillNo = sumBillNo;
    }

    public long getTemplate() {
        return template;
    }

    public void setTemplate(long template) {
        this.template = template;
    }

}
