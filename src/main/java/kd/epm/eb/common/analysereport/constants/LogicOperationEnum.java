package kd.epm.eb.common.analysereport.constants;

/**
 * The operators of a dimension combination formula.
 */
public enum LogicOperationEnum {
    PLUS("+"),
    SUBTRACT("-"),
    MULTIPLY("*"),
    DIVIDE("/"),
    LEFTPARENTHESES("("),
    RIGHTPARENTHESES(")");

    private final String express;

    LogicOperationEnum(String express) {
        this.express = express;
    }

    public String getExpress() {
        return express;
    }

    /**
     * Looks up by the symbol itself, e.g. "*" gives MULTIPLY; any other text, including null,
     * gives null.
     */
    public static LogicOperationEnum getLogicEnumByExpress(String value) {
        for (LogicOperationEnum e : values()) {
            if (e.express.equals(value)) {
                return e;
            }
        }
        return null;
    }

    /** Whether the operator is one of + - * /. */
    public static boolean isCalculateOperation(LogicOperationEnum operation) {
        // The two parentheses are members of the enum but give false here, since only the four
        // arithmetic operators count.
        return operation == PLUS || operation == SUBTRACT || operation == MULTIPLY || operation == DIVIDE;
    }
}
