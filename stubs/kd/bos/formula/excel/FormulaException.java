// Stand-in for the host platform's type kd.bos.formula.excel.FormulaException.
package kd.bos.formula.excel;

/** A formula could not be read or worked out. */
public class FormulaException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FormulaException(String message) {
        super(message);
    }
}
