/*
 * Lists the four decomposition states of an adjustment row; getValue returns each state's integer
 * code, from 0 to 3.
 */
package kd.epm.eb.common.decompose;

/**
 * Decomposition status of an adjustment row.
 */
public enum DecomposeStatus {
    WAIT(0),
    START(1),
    DONE(2),
    NOT_NEED_DECOMPOSE(3);

    private final int value;

    DecomposeStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
