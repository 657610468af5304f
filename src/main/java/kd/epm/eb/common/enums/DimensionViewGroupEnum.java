/*
 * Describes the preset view group of each view dimension. Each group carries its number, names,
 * the dimension it belongs to and that dimension's member-tree entity. Callers can list every
 * group or find one by dimension number.
 */
package kd.epm.eb.common.enums;

/**
 * The view groups preset in every model: one per view dimension, holding its base view.
 */
public enum DimensionViewGroupEnum {

    /**
     * The dimMemberTree values are the same entity numbers that SysDimensionEnum gives as the
     * member-tree model for Entity, ChangeType and InternalCompany. Changing one without the other
     * leaves them out of step.
     */
    ENTITY("Entity_Group", "组织基础视图组", new MultiLangEnumBridge("组织基础视图组", "DimensionViewGroupEnum_0", "epm-eb-common"), "Entity", "epm_entitymembertree"),
    CHANGETYPE("ChangeType_Group", "变动类型基础视图组", new MultiLangEnumBridge("变动类型基础视图组", "DimensionViewGroupEnum_1", "epm-eb-common"), "ChangeType", "epm_changetypemembertree"),
    INTERNALCOMPANY("InternalCompany_Group", "往来组织基础视图组", new MultiLangEnumBridge("往来组织基础视图组", "DimensionViewGroupEnum_2", "epm-eb-common"), "InternalCompany", "epm_icmembertree");

    private final String number;
    private final String name;
    private final MultiLangEnumBridge nameKey;
    private final String dimensionNumber;
    private final String dimMemberTree;

    DimensionViewGroupEnum(String number, String name, MultiLangEnumBridge nameKey, String dimensionNumber, String dimMemberTree) {
        this.number = number;
        this.name = name;
        this.nameKey = nameKey;
        this.dimensionNumber = dimensionNumber;
        this.dimMemberTree = dimMemberTree;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public MultiLangEnumBridge getNameKey() {
        return nameKey;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public String getDimMemberTree() {
        return dimMemberTree;
    }

    /**
     * Returns a fixed-size view over a fresh values() copy; add or remove throw
     * UnsupportedOperationException.
     */
    public static java.util.List<DimensionViewGroupEnum> getAll() {
        return java.util.Arrays.asList(values());
    }

    /**
     * Matches case-sensitively: "Entity" returns ENTITY, but "entity", an unknown number or null
     * returns null. Null does not throw, because the call runs on the stored number, not on the
     * argument.
     */
    public static DimensionViewGroupEnum getByDimNumber(String dimNumber) {
        for (DimensionViewGroupEnum e : values()) {
            if (e.dimensionNumber.equals(dimNumber)) {
                return e;
            }
        }
        return null;
    }
}
