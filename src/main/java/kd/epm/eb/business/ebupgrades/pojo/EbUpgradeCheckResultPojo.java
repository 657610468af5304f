/*
 * Serializable carrier for one check item's outcome for one model: the found text, the suggestion
 * text, the item, and whether the user may skip it. The check classes fill it through the
 * five-argument constructor.
 */
package kd.epm.eb.business.ebupgrades.pojo;

import java.io.Serializable;
import kd.epm.eb.business.ebupgrades.constants.EbUpgradeCheckItem;

/**
 * The result of one upgrade check item for one model: what was found, what is suggested and whether the user may skip it.
 */
public class EbUpgradeCheckResultPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String checkResult;
    private Long modelId;
    private String upgradeSuggest;
    private EbUpgradeCheckItem checkItem;
    /**
     * A Boolean object, not a boolean. The no-argument constructor or setIgnoreOption(null) leaves
     * it null, so callers reading it should not unbox it blindly.
     */
    private Boolean ignoreOption;

    public EbUpgradeCheckResultPojo() {
    }

    /**
     * The four-argument form sets ignoreOption to FALSE, so results built this way are never
     * skippable.
     */
    public EbUpgradeCheckResultPojo(String checkResult, Long modelId, String upgradeSuggest, EbUpgradeCheckItem checkItem) {
        this(checkResult, modelId, upgradeSuggest, checkItem, Boolean.FALSE);
    }

    /**
     * Every field is taken as given, and null values are not checked.
     */
    public EbUpgradeCheckResultPojo(String checkResult, Long modelId, String upgradeSuggest, EbUpgradeCheckItem checkItem,
                                    Boolean ignoreOption) {
        this.checkResult = checkResult;
        this.modelId = modelId;
        this.upgradeSuggest = upgradeSuggest;
        this.checkItem = checkItem;
        this.ignoreOption = ignoreOption;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getUpgradeSuggest() {
        return upgradeSuggest;
    }

    public void setUpgradeSuggest(String upgradeSuggest) {
        this.upgradeSuggest = upgradeSuggest;
    }

    public EbUpgradeCheckItem getCheckItem() {
        return checkItem;
    }

    public void setCheckItem(EbUpgradeCheckItem checkItem) {
        this.checkItem = checkItem;
    }

    public Boolean getIgnoreOption() {
        return ignoreOption;
    }

    public void setIgnoreOption(Boolean ignoreOption) {
        this.ignoreOption = ignoreOption;
    }
}
