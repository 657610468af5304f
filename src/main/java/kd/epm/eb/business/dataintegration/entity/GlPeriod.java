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
}
