package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.List;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.common.dataintegration.CompareSign;

/**
 * A condition of a ledger mapping group: a field of the balance row, how it is compared and the members it is compared with.
 */
public class GLMapCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * field and fieldType are set separately, and nothing here keeps them consistent. memValues
     * stays null until set.
     */
    private String field;
    private GlBizFieldType fieldType;
    private CompareSign compareSign;
    private List<SimpleObject> memValues;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public GlBizFieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(GlBizFieldType fieldType) {
        this.fieldType = fieldType;
    }

    public CompareSign getCompareSign() {
        return compareSign;
    }

    public void setCompareSign(CompareSign compareSign) {
        this.compareSign = compareSign;
    }

    public List<SimpleObject> getMemValues() {
        return memValues;
    }

    public void setMemValues(List<SimpleObject> memValues) {
        this.memValues = memValues;
    }
}
