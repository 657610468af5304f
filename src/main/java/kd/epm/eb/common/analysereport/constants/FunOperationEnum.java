package kd.epm.eb.common.analysereport.constants;

/**
 * The functions usable in a dimension combination formula: index, name as written, number of arguments.
 */
public enum FunOperationEnum {
    /**
     * Each entry gives the lowercase index, the uppercase name written in a formula and how many
     * arguments it takes, e.g. ROUND takes 2 and ABS takes 1.
     */
    ABS("abs", "ABS", 1),
    ROUND("round", "ROUND", 2),
    MAX("max", "MAX", 2),
    MIN("min", "MIN", 2);

    private final String index;
    private final String express;
    private final int argSize;

    FunOperationEnum(String index, String express, int argSize) {
        this.index = index;
        this.express = express;
        this.argSize = argSize;
    }

    public String getIndex() {
        return index;
    }

    public String getExpress() {
        return express;
    }

    public int getArgSize() {
        return argSize;
    }

    /**
     * Compares with the lowercase index and is case-sensitive, so "abs" gives ABS but "ABS" gives
     * null; any unknown or null value also gives null, which callers must check.
     */
    public static FunOperationEnum getFunctionEnumByIndex(String value) {
        for (FunOperationEnum e : values()) {
            if (e.index.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
