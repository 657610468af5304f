/*
 * Maps fact table fields to their column names; its one constant names the money column fmoney.
 */
package kd.epm.eb.common.ebcommon.common.enums;

/**
 * Fields of the fact table.
 */
public enum FacTabFieldDefEnum {
    FIELD_MONEY("fmoney");

    private final String field;

    FacTabFieldDefEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
