package kd.epm.eb.common.analysereport.constants;

/**
 * How the result of a ranking function is shown.
 */
public enum FunctionShowType {
    TABLE("table"),
    TEXT("text");

    /**
     * The lower-case value is what is used for the show type, not the constant name.
     */
    private final String val;

    FunctionShowType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
