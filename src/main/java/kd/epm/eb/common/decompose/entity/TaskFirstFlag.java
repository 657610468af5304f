package kd.epm.eb.common.decompose.entity;

/**
 * Whether a decomposition task is the first one of its source cell.
 */
public enum TaskFirstFlag {
    FIRST_FLAG("1");

    /**
     * The only code defined here; no constant stands for "not first".
     */
    private final String number;

    TaskFirstFlag(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
