package kd.epm.eb.common.execanalyse;

import java.util.List;
import java.util.Map;

public class AnalyseColTypeGroup {
    private List<String> balanceCols;
    private Map<String, String> colMemberMap;
    private Map<String, Map<String, String>> controlCols;
    private List<String> formulaCols;
    private Map<String, Long> formulaMap;
    private List<String> preFormulaCols;

    public List<String> getBalanceCols() {
        return balanceCols;
    }

    public void setBalanceCols(List<String> balanceCols) {
        this.balanceCols = balanceCols;
    }

    public Map<String, String> getColMemberMap() {
        return colMemberMap;
    }

    public void setColMemberMap(Map<String, String> colMemberMap) {
        this.colMemberMap = colMemberMap;
    }

    public Map<String, Map<String, String>> getControlCols() {
        return controlCols;
    }

    public void setControlCols(Map<String, Map<String, String>> controlCols) {
        this.controlCols = controlCols;
    }

    public List<String> getFormulaCols() {
        return formulaCols;
    }

    public void setFormulaCols(List<String> formulaCols) {
        this.formulaCols = formulaCols;
    }

    public Map<String, Long> getFormulaMap() {
        return formulaMap;
    }

    public void setFormulaMap(Map<String, Long> formulaMap) {
        this.formulaMap = formulaMap;
    }

    public List<String> getPreFormulaCols() {
        return preFormulaCols;
    }

    public void setPreFormulaCols(List<String> preFormulaCols) {
        this.preFormulaCols = preFormulaCols;
    }

}
