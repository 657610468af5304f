package kd.epm.eb.business.dataintegration.entity;

/**
 * Which part of a base-data selection form is locked when it is opened from a mapping.
 */
public enum BaseFormLockType {
    NONE("0"),
    LOCK_ALL("1"),
    LOCK_OTHER("2");

    /**
     * The text code of each type. There is no lookup from a code back to a type.
     */
    private final String val;

    BaseFormLockType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
