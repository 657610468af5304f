package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * A general-ledger period: id, number and end date.
 */
public class GlPeriod implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private Date endDate;

    public GlPeriod() {
    }

    public GlPeriod(Long id, String number, Date endDate) {
        this.id = id;
        this.number = number;
        this.endDate = endDate;
    }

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

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * The budget period of the month the ledger period ends in, e.g. "FY2024.M03"; null without an
     * end date.
     */
    public String getEbPeriodStr() {
        if (endDate == null) {
            return null;
        }
        // Calendar reads the month in the JVM's default time zone.
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(endDate);
        // Calendar.MONTH counts from 0, hence the +1: an end date in March of 2024 gives
        // "FY2024.M03", not "M02".
        return String.format("FY%d.M%02d", calendar.get(java.util.Calendar.YEAR), calendar.get(java.util.Calendar.MONTH) + 1);
    }
}
