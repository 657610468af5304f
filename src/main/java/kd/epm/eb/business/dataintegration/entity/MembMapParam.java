package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;

/**
 * A source member that a mapped model member stands for, used to build the source system's query filter.
 */
public class MembMapParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The field and value on the source side. refField and refVal are a second pair that goes with
     * them.
     */
    private String sourceField;
    private String sourceVal;
    private String refField;
    private String refVal;
    /**
     * Both flags are false unless one of the flag constructors sets them.
     */
    private boolean emptyFilter;
    private boolean specialPeriod;

    public MembMapParam() {
    }

    public MembMapParam(String sourceField, String sourceVal, String refField, String refVal) {
        this.sourceField = sourceField;
        this.sourceVal = sourceVal;
        this.refField = refField;
        this.refVal = refVal;
    }

    /** A field whose filter is empty: nothing of it may be read. */
    public MembMapParam(String sourceField, boolean emptyFilter) {
        // Leaves both values and refField null, so only isEmptyFilter tells this param apart.
        this.sourceField = sourceField;
        this.emptyFilter = emptyFilter;
    }

    /** A period given as year (sourceVal) and period (refVal) of the source. */
    public MembMapParam(String sourceField, String sourceVal, String refField, String refVal, boolean specialPeriod) {
        // Reuses the four-value constructor, so only the flag differs. Here sourceField and
        // refField name the source's year and period fields.
        this(sourceField, sourceVal, refField, refVal);
        this.specialPeriod = specialPeriod;
    }

    public String getSourceField() {
        return sourceField;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    public String getSourceVal() {
        return sourceVal;
    }

    public void setSourceVal(String sourceVal) {
        this.sourceVal = sourceVal;
    }

    public String getRefField() {
        return refField;
    }

    public void setRefField(String refField) {
        this.refField = refField;
    }

    public String getRefVal() {
        return refVal;
    }

    public void setRefVal(String refVal) {
        this.refVal = refVal;
    }

    public boolean isEmptyFilter() {
        return emptyFilter;
    }

    public void setEmptyFilter(boolean emptyFilter) {
        this.emptyFilter = emptyFilter;
    }

    public boolean isSpecialPeriod() {
        return specialPeriod;
    }

    public void setSpecialPeriod(boolean specialPeriod) {
        this.specialPeriod = specialPeriod;
    }
}
