/*
 * Sorts the column keys of an analysis grid into groups: data, other, balance, formula and
 * pre-formula lists. It also keeps maps from column to column member, from formula column to
 * column-setting id, and from balance key to control columns with their preset column numbers.
 * Each add method creates its container when it is null, so adding still works after a setter
 * stored null. Only addDataCol and addBalanceCol skip keys already present. The other list adds
 * keep duplicates, and map puts replace an earlier value for the same key.
 */
package kd.epm.eb.common.execanalyse;

import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnalyseColTypeGroup {
    private List<String> balanceCols = new ArrayList<>(16);
    private Map<String, String> colMemberMap = new HashMap<>(16);
    /**
     * Unlike the maps created eagerly around it, this stays null until setControlCols or
     * addControlCol runs, so readers of getControlCols must handle null. formulaCols below is also
     * null until first set or added.
     */
    private Map<String, Map<String, String>> controlCols;
    private List<String> formulaCols;
    private Map<String, Long> formulaMap = new HashMap<>(16);
    private List<String> preFormulaCols = new ArrayList<>(16);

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


    /**
     * dataCols and otherCols have no setters. They are filled only through addDataCol and
     * addOtherCol, and stay null until the first such call.
     */
    private List<String> dataCols;
    private List<String> otherCols;

    public List<String> getDataCols() {
        return dataCols;
    }

    public List<String> getOtherCols() {
        return otherCols;
    }

    public void addDataCol(String key) {
        if (dataCols == null) {
            dataCols = new ArrayList<>(16);
        }
        // contains scans the whole list, so each add costs time in proportion to its size. Adding
        // "c1" twice leaves a single "c1".
        if (!dataCols.contains(key)) {
            dataCols.add(key);
        }
    }

    public void addOtherCol(String key) {
        if (otherCols == null) {
            otherCols = new ArrayList<>(16);
        }
        // Unlike addDataCol, there is no duplicate check here, so the same key added twice appears
        // twice.
        otherCols.add(key);
    }

    public void addBalanceCol(String key) {
        if (balanceCols == null) {
            balanceCols = new ArrayList<>(16);
        }
        if (!balanceCols.contains(key)) {
            balanceCols.add(key);
        }
    }

    public void addFormulaCol(String key) {
        if (formulaCols == null) {
            formulaCols = new ArrayList<>(16);
        }
        formulaCols.add(key);
    }

    public void addPreFormulaCol(String key) {
        if (preFormulaCols == null) {
            preFormulaCols = new ArrayList<>(16);
        }
        preFormulaCols.add(key);
    }

    /** The formula column's key and the id of its column setting. */
    public void addFormulaInfo(String key, long colSettingId) {
        // This check is needed because setFormulaMap(null) can leave the map null even though the
        // field starts out as a new HashMap.
        if (formulaMap == null) {
            formulaMap = new HashMap<>(16);
        }
        // The long is boxed into the map, and put replaces earlier values: addFormulaInfo("f1",
        // 10) followed by addFormulaInfo("f1", 20) leaves f1 mapped to 20.
        formulaMap.put(key, colSettingId);
    }

    /** The column member (column dimension member key) a column belongs to. */
    public void addColMember(String key, String colMember) {
        if (colMemberMap == null) {
            colMemberMap = new HashMap<>(16);
        }
        // One member per column key. A later call for the same key overwrites the earlier member.
        colMemberMap.put(key, colMember);
    }

    /** A control column computed from the control balance column of its column member. */
    public void addControlCol(String balanceKey, String key, AnalysePreColType type) {
        if (controlCols == null) {
            controlCols = new HashMap<>(16);
        }
        // Control columns are grouped under their balance key. For example, addControlCol("b1",
        // "c2", CONTROL_OCCUPY) gives {b1={c2=controloccupy}}, and a repeat call with the same two
        // keys overwrites the number. A null type throws NullPointerException at getNumber.
        controlCols.computeIfAbsent(balanceKey, k -> new HashMap<>(8)).put(key, type.getNumber());
    }
}
