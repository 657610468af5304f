/*
 * Describes the three base views created for the view dimensions. Each view carries its own
 * number, fixed and localised names, the number of the dimension it belongs to, and a source code.
 * getAll exposes them as a list.
 */
package kd.epm.eb.common.enums;

/**
 * The dimension views preset in every model: one base view (source "1") per view dimension.
 */
public enum DimensionViewEnum {

    /**
     * The three dimension numbers here match the three in DimensionViewGroupEnum, so a view can be
     * paired with its group through getByDimNumber. Each view number is the dimension number
     * followed by "_Base".
     */
    ENTITY("Entity_Base", "组织基础视图", new MultiLangEnumBridge("组织基础视图", "DimensionViewEnum_0", "epm-eb-common"), "Entity", "1"),
    CHANGETYPE("ChangeType_Base", "变动类型基础视图", new MultiLangEnumBridge("变动类型基础视图", "DimensionViewEnum_1", "epm-eb-common"), "ChangeType", "1"),
    INTERNALCOMPANY("InternalCompany_Base", "往来组织基础视图", new MultiLangEnumBridge("往来组织基础视图", "DimensionViewEnum_2", "epm-eb-common"), "InternalCompany", "1");

    private final String number;
    private final String name;
    private final MultiLangEnumBridge nameKey;
    private final String dimensionNumber;
    private final String source;

    DimensionViewEnum(String number, String name, MultiLangEnumBridge nameKey, String dimensionNumber, String source) {
        this.number = number;
        this.name = name;
        this.nameKey = nameKey;
        this.dimensionNumber = dimensionNumber;
        this.source = source;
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

    public String getSource() {
        return source;
    }

    /**
     * Arrays.asList wraps a fresh copy of values(), so the list is fixed-size. set changes only
     * that copy, and add or remove throw UnsupportedOperationException.
     */
    public static java.util.List<DimensionViewEnum> getAll() {
        return java.util.Arrays.asList(values());
    }
}
