package kd.epm.eb.common.applyTemplate.constants;

/**
 * The kinds of column setting of an apply template.
 */
public enum ColCfgPropTypeEnum {
    /**
     * These carry no code, so only name() or the ordinal identifies them.
     */
    EDIT_TYPE,
    AGGREGATE,
    SUMMARYDISPLAY;
}
