package kd.epm.eb.common.execanalyse;

/**
 * The preset columns of an execution analysis: number, title, whether reading it needs the control permission, whether it is computed from the control balance column, whether its title shows.
 */
public enum AnalysePreColType {
    /**
     * getColByNumber and AnalyseColTypeGroup.addControlCol use the number, so each number must
     * stay unique and unchanged.
     */
    BUDGET("budget", "预算数", false, false, true),
    BUD_OCCUPY("budoccupy", "预算占用", false, false, true),
    OCCUPY("occupy", "占用数", false, false, true),
    EXECUTE("execute", "执行数", false, false, true),
    INIT_ACTUAL("initactual", "期初实际数", false, false, true),
    ACTUAL("actual", "实际数", false, false, true),
    BALANCE("balance", "可用余额", false, false, true),
    BUD_ACT_RATE("budactrate", "执行率", false, false, true),
    TOTAL_ADJUST("totaladjust", "调整总额", false, false, true),
    /** the part of the total adjustment posted by adjustment bills (the adjust audit trail) */
    TOTAL_ADJUST_ADJUST("totaladjust_adjust", "调整总额（调整单）", false, false, true),
    /** the part of the total adjustment posted by reduction bills (the adjpst audit trail) */
    TOTAL_ADJUST_ADJPST("totaladjust_adjpst", "调整总额（冲减单）", false, false, true),
    AMOUNT_TOTAL("amounttotal", "累计数", false, false, true),
    /**
     * This constant needs the control permission but is not itself computed from the control
     * balance column. The control columns after it are.
     */
    CONTROL_BALANCE("controlbalance", "控制余额", true, false, true),
    CONTROL_OCCUPY("controloccupy", "控制占用数", true, true, true),
    CONTROL_EXECUTE("controlexecute", "控制执行数", true, true, true),
    CONTROL_ACTUAL("controlactual", "控制实际数", true, true, true),
    CONTROL_BUD_ACT_RATE("controlbudactrate", "控制执行率", true, true, true),
    CONTROL_TYPE("controltype", "控制方式", true, true, true);

    private final String number;
    private final String desc;
    private final boolean checkPerm;
    private final boolean controlRefCol;
    private final boolean showDesc;

    AnalysePreColType(String number, String desc, boolean checkPerm, boolean controlRefCol, boolean showDesc) {
        this.number = number;
        this.desc = desc;
        this.checkPerm = checkPerm;
        this.controlRefCol = controlRefCol;
        this.showDesc = showDesc;
    }

    public String getNumber() {
        return number;
    }

    public String getDesc() {
        return desc;
    }

    public boolean getCheckPerm() {
        return checkPerm;
    }

    public boolean getControlRefCol() {
        return controlRefCol;
    }

    public boolean getShowDesc() {
        return showDesc;
    }

    /**
     * Exact, case-sensitive match over all constants. A null or unknown number returns null, so
     * callers must check the result.
     */
    public static AnalysePreColType getColByNumber(String value) {
        for (AnalysePreColType e : values()) {
            if (e.number.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
