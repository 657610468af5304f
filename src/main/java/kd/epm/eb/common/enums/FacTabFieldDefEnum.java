/*
 * Names the one value field of the fact tables, the column "fmoney", together with a localised
 * label that getName resolves on each call.
 */
package kd.epm.eb.common.enums;

/**
 * The value fields of the fact tables.
 */
public enum FacTabFieldDefEnum {

    FIELD_MONEY("fmoney", new MultiLangEnumBridge("金额", "FacTabFieldDefEnum_0", "epm-eb-common"));

    private final String field;
    private final MultiLangEnumBridge name;

    FacTabFieldDefEnum(String field, MultiLangEnumBridge name) {
        this.field = field;
        this.name = name;
    }

    public String getField() {
        return field;
    }

    public String getName() {
        return name.loadKDString();
    }
}
