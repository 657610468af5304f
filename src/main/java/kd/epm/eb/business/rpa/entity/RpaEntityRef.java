/*
 * Plain serializable link row between an RPA integration, an organisation of a model view and a
 * source-system company, with who changed it last and when; it only stores and returns values.
 */
package kd.epm.eb.business.rpa.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * An organisation an RPA integration reads for, with the company of the source system it stands for.
 */
public class RpaEntityRef implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * Nullable Long, like id and modifier; each reads null until set.
     */
    private Long rpaInteId;
    /**
     * Model, view and organisation ids are primitive longs, so an unset one reads 0, not null, and
     * cannot be told apart from a stored 0.
     */
    private long model;
    private long viewId;
    private long entityId;
    private String corpNumber;
    private String corpName;
    /**
     * Plain text; no allowed values are checked here.
     */
    private String reportType;
    private Long modifier;
    /**
     * Stored by reference, so later changes to the Date object show here.
     */
    private Date modifyTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRpaInteId() {
        return rpaInteId;
    }

    public void setRpaInteId(Long rpaInteId) {
        this.rpaInteId = rpaInteId;
    }

    public long getModel() {
        return model;
    }

    public void setModel(long model) {
        this.model = model;
    }

    public long getViewId() {
        return viewId;
    }

    public void setViewId(long viewId) {
        this.viewId = viewId;
    }

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public String getCorpNumber() {
        return corpNumber;
    }

    public void setCorpNumber(String corpNumber) {
        this.corpNumber = corpNumber;
    }

    public String getCorpName() {
        return corpName;
    }

    public void setCorpName(String corpName) {
        this.corpName = corpName;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
