/*
 * Plain serializable record of one handing out of a report scheme, read and written only through
 * getters and setters with no checks. It points at its scheme by schemeId rather than holding the
 * scheme, and repeats some of the scheme's columns (name, order, model, business range, scope,
 * description). Every field is a nullable wrapper or reference, so any value not set reads null.
 */
package kd.epm.eb.business.reportscheme.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * The handing out of a report scheme for a year, data type and version: who did it when.
 */
public class TebSchemeAssign implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the scheme handed out; nothing here ensures it refers to an existing scheme.
     */
    private Long schemeId;
    private String name;
    private Long year;
    private Long dataType;
    private Long version;
    private Long assignerId;
    /**
     * Both dates are stored by reference, so changing a Date object after setting it changes the
     * value held here.
     */
    private Date assignTime;
    private Date createdate;
    private Integer seq;
    /**
     * Spelled bizrangeId here, unlike bizRangeId in TebScheme, so the bean property names differ
     * between the two classes.
     */
    private Long bizrangeId;
    private Long modelId;
    private String applyscope;
    private String description;

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getYear() {
        return year;
    }

    public void setYear(Long year) {
        this.year = year;
    }

    public Long getDataType() {
        return dataType;
    }

    public void setDataType(Long dataType) {
        this.dataType = dataType;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Long getAssignerId() {
        return assignerId;
    }

    public void setAssignerId(Long assignerId) {
        this.assignerId = assignerId;
    }

    public Date getAssignTime() {
        return assignTime;
    }

    public void setAssignTime(Date assignTime) {
        this.assignTime = assignTime;
    }

    public Date getCreatedate() {
        return createdate;
    }

    public void setCreatedate(Date createdate) {
        this.createdate = createdate;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public Long getBizrangeId() {
        return bizrangeId;
    }

    public void setBizrangeId(Long bizrangeId) {
        this.bizrangeId = bizrangeId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getApplyscope() {
        return applyscope;
    }

    public void setApplyscope(String applyscope) {
        this.applyscope = applyscope;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
