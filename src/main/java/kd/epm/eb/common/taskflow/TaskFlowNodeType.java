package kd.epm.eb.common.taskflow;

/**
 * Kinds of task flow nodes (and lines), stored in "nodetype".
 */
public enum TaskFlowNodeType {
    /**
     * The stored text is getValue, not the constant's name. Renaming a constant keeps stored rows
     * valid; changing a string does not. LINE marks a line, not a node.
     */
    START("start"),
    END("end"),
    COMMIT("commit"),
    APPROVE("approve"),
    LINE("line");

    private final String value;

    TaskFlowNodeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
