/*
 * Lists the three states of a decomposition task.
 */
package kd.epm.eb.common.decompose;

/**
 * Status of a decomposition task.
 */
public enum TaskStatus {
    WAIT("0", "待分解"),
    START("1", "分解中"),
    DONE("2", "已分解");

    /**
     * Codes are the strings "0" to "2", not ints as in the row statuses; text is the label shown
     * for each state.
     */
    private final String value;
    private final String text;

    TaskStatus(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
