package kd.epm.eb.common.applytemplatecolumn;

/**
 * How the members of a row dimension column are shown.
 */
public enum ShowOptionEnum {
    /**
     * The only constant, so any non-null value is Name.
     */
    Name;
}
