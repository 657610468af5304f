package kd.epm.eb.common.dataintegration;

/**
 * Comparisons of member mapping conditions.
 */
public enum CompareSign {
    /**
     * The constant names are lower case, so name() and valueOf use them exactly as written.
     */
    equals,
    not_equals,
    in,
    not_in,
    is_null,
    is_notnull;
}
