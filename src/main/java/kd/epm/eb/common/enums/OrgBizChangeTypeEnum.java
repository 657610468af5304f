/*
 * Gives two kinds of organisation disposal, under common control and by liquidation, with codes
 * "1" and "2" and localised labels. There is no lookup method.
 */
package kd.epm.eb.common.enums;

/**
 * Business changes of an organisation.
 */
public enum OrgBizChangeTypeEnum {

    sameControlDisposal("1", new MultiLangEnumBridge("同一控制下处置", "OrgBizChangeTypeEnum_0", "epm-eb-common")),
    liquidationDisposal("2", new MultiLangEnumBridge("清算处置", "OrgBizChangeTypeEnum_1", "epm-eb-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    OrgBizChangeTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }
}
