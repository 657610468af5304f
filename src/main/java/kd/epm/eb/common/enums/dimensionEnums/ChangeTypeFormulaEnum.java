/*
 * Holds the one preset formula a change-type member can carry. getFormulaData finds it by member
 * number and returns the formula text with its localized name, or null when no constant matches.
 */
package kd.epm.eb.common.enums.dimensionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * The formulas preset on change-type members.
 */
public enum ChangeTypeFormulaEnum {

    ENDINGBALANCE("EndingBalance", "BeginningBalance+CurrentPeriod", new MultiLangEnumBridge("期末余额=期初余额+本期发生", "ChangeTypeFormulaEnum_0", "epm-eb-common"));

    private final String number;
    private final String formula;
    private final MultiLangEnumBridge formulaName;

    ChangeTypeFormulaEnum(String number, String formula, MultiLangEnumBridge formulaName) {
        this.number = number;
        this.formula = formula;
        this.formulaName = formulaName;
    }

    public String getNumber() {
        return number;
    }

    public String getFormula() {
        return formula;
    }

    public MultiLangEnumBridge getFormulaName() {
        return formulaName;
    }

    /** The preset formula of a change-type member: [formula, formula name]; null when it has none. */
    public static java.util.List<String> getFormulaData(String number) {
        for (ChangeTypeFormulaEnum e : values()) {
            // The match is case-sensitive. A null number matches nothing because the constant's
            // own number is the receiver of equals.
            if (e.number.equals(number)) {
                // Returns a fixed-size two-item list. For example, "EndingBalance" gives
                // ["BeginningBalance+CurrentPeriod", loaded name], and the name is loaded on each
                // call.
                return java.util.Arrays.asList(e.formula, e.formulaName.loadKDString());
            }
        }
        return null;
    }
}
