/*
 * Gives the three storage types of a member with two codes each: index for the member tree and
 * oIndex for the cube, plus a localised label.
 */
package kd.epm.eb.common.enums;

/**
 * How a member stores its values; index in the member tree, oIndex in the cube.
 */
public enum StorageTypeEnum {

    /**
     * In every row oIndex is index plus one, so STORAGE is "0" in the tree and "1" in the cube.
     * Mixing up the two codes shifts every type by one.
     */
    STORAGE("0", "1", new MultiLangEnumBridge("存储", "StorageTypeEnum_0", "epm-eb-common")),
    SHARE("1", "2", new MultiLangEnumBridge("共享", "StorageTypeEnum_1", "epm-eb-common")),
    DYNAMIC("2", "3", new MultiLangEnumBridge("动态计算", "StorageTypeEnum_2", "epm-eb-common"));

    private final String index;
    private final String oIndex;
    private final MultiLangEnumBridge name;

    StorageTypeEnum(String index, String oIndex, MultiLangEnumBridge name) {
        this.index = index;
        this.oIndex = oIndex;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getOIndex() {
        return oIndex;
    }

    public String getName() {
        return name.loadKDString();
    }
}
