package kd.epm.eb.common.centralapproval;

/**
 * Display setting of a custom select group: several items may be chosen at once.
 */
public class CustomSelectItemSetting {
    /**
     * Defaults to true, so a new setting allows multiple selection.
     */
    private boolean multiSelect = true;

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }
}
