package kd.epm.eb.common.applybill;

/**
 * What an approval record search shows: the adjustments or the adjusted values.
 */
public enum AdjustShowTypeEnum {
    /**
     * No stored code; the constant name is the only text form.
     */
    Adjust,
    AfterAdjust;
}
