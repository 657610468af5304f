package kd.epm.eb.business.ebupgrades.constants;

/**
 * Maps from removed old members to the new members that replace them, kept per model during an
 * upgrade: old year/period pairs to budget periods, and the old data-integration change type to
 * its placeholder.
 */
public enum DelRefKeyEnum {
    /**
     * Used as the key of ModelContext's replacement maps.
     */
    BUDGET_PERIOD,
    CHANGE_TYPE
}
