/*
 * Defines the single business model that is preset in every model. It pairs the stored number
 * "AunnalBudget" with fixed Chinese display text and a resource bridge for the localised name, and
 * flags it as system preset.
 */
package kd.epm.eb.common.enums;

/**
 * The business models preset in every model.
 */
public enum BizModelEnum {

    /**
     * The number keeps this exact spelling. getName returns the fixed text unchanged, while
     * getNameKey hands back the bridge that resolves the same text for the current language.
     */
    AUNNALBUDGET("AunnalBudget", "年度预算", new MultiLangEnumBridge("年度预算", "BizModelEnum_0", "epm-eb-common"), true);

    private final String number;
    private final String name;
    private final MultiLangEnumBridge nameKey;
    private final boolean isSysPreset;

    BizModelEnum(String number, String name, MultiLangEnumBridge nameKey, boolean isSysPreset) {
        this.number = number;
        this.name = name;
        this.nameKey = nameKey;
        this.isSysPreset = isSysPreset;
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

    public boolean getIsSysPreset() {
        return isSysPreset;
    }
}
