package kd.epm.eb.common.formula;

public class FormulaResult {
    private String noPermError;

    public String getNoPermError() {
        return noPermError;
    }

    public void setNoPermError(String noPermError) {
        this.noPermError = noPermError;
    }

}
