package kd.epm.eb.common.dataintegration;

public class DataIntegrationGetDataType {
    private Object formula;

    public Object getFormula() {
        return formula;
    }

    public void setFormula(Object formula) {
        this.formula = formula;
    }

}
