/*
 * Three scheme states, each stored as a one-letter code read by getNumber: SAVE "A", START "B",
 * FINISHED "C".
 */
package kd.epm.eb.common.decompose.entity;

/**
 * Status of a decomposition scheme.
 */
public enum DecomposeSchemeStatus {
    SAVE("A"),
    START("B"),
    FINISHED("C");

    private final String number;

    DecomposeSchemeStatus(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
