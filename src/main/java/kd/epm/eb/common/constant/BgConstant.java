/*
 * Holds the strings "true" and "false" as constants; the private constructor prevents instances.
 */
package kd.epm.eb.common.constant;

/**
 * General budgeting constants.
 */
public class BgConstant {
    public static final String TRUE_STR = "true";
    public static final String FALSE_STR = "false";

    private BgConstant() {
    }
}
