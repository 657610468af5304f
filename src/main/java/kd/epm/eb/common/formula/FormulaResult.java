package kd.epm.eb.common.formula;

/**
 * The value of a budget formula, or the error that kept it from being computed; a value read without data
 * permission carries the member combination it was read for.
 */
public class FormulaResult {
    private Object value;
    private String errorMessage;
    private String noPermError;

    public FormulaResult() {
    }

    public FormulaResult(Object value) {
        this.value = value;
    }

    /** A result that has no value but the given error. */
    public static FormulaResult newErrorResult(String errorMessage) {
        FormulaResult result = new FormulaResult();
        result.errorMessage = errorMessage;
        return result;
    }

    public Object getValue() {
        return value;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isError() {
        return errorMessage != null;
    }

    public String getNoPermError() {
        return noPermError;
    }

    public void setNoPermError(String noPermError) {
        this.noPermError = noPermError;
    }
}
