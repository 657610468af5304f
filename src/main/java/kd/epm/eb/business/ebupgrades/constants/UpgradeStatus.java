/*
 * Five run states, each stored as a one-character code from "0" to "4". getByValue maps a stored
 * code back to its state.
 */
package kd.epm.eb.business.ebupgrades.constants;

/**
 * State of an upgrade run, as stored in its main record.
 */
public enum UpgradeStatus {
    NOTSTART("0"),
    ING("1"),
    SUCCESS("2"),
    FAILED("3"),
    ROLLBACK("4");

    private final String value;

    UpgradeStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null when the code is unknown or null.
     */
    public static UpgradeStatus getByValue(String value) {
        for (UpgradeStatus status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
