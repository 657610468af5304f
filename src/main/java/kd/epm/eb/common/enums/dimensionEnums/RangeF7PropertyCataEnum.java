package kd.epm.eb.common.enums.dimensionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * What an entry of a member range is: a member, a property value or a variable.
 */
public enum RangeF7PropertyCataEnum {

    /**
     * Codes are Integers that start at 0, unlike the string codes from "1" in MemberSourceEnum.
     * Member is 0.
     */
    Member(0, new MultiLangEnumBridge("成员", "RangeF7PropertyCataEnum_0", "epm-eb-common")),
    Property(1, new MultiLangEnumBridge("属性", "RangeF7PropertyCataEnum_1", "epm-eb-common")),
    Var(2, new MultiLangEnumBridge("变量", "RangeF7PropertyCataEnum_2", "epm-eb-common"));

    private final Integer index;
    private final MultiLangEnumBridge name;

    RangeF7PropertyCataEnum(Integer index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public Integer getIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
    }
}
