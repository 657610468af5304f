/*
 * Holds one rule management row: a dimension number, the main dimension view as id and number, a
 * list of FormulaPojo, and two separate lists of RuleRangePojo, one plain and one individual. The
 * fields are only stored and read back. The two range lists are independent, so a range in one is
 * never removed from or checked against the other.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

public class RuleManageRowPojo {
    private String dimensionNumberString;
    private List<FormulaPojo> formulaPojoList;
    private List<RuleRangePojo> individualRuleRangePojoList;
    /**
     * The view id and the view number are set separately, so code changing one has to set the
     * other as well to keep them matching.
     */
    private String mainDimViewIdString;
    private String mainDimViewNumberString;
    private List<RuleRangePojo> ruleRangePojoList;

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }

    public List<FormulaPojo> getFormulaPojoList() {
        return formulaPojoList;
    }

    public void setFormulaPojoList(List<FormulaPojo> formulaPojoList) {
        this.formulaPojoList = formulaPojoList;
    }

    public List<RuleRangePojo> getIndividualRuleRangePojoList() {
        return individualRuleRangePojoList;
    }

    public void setIndividualRuleRangePojoList(List<RuleRangePojo> individualRuleRangePojoList) {
        this.individualRuleRangePojoList = individualRuleRangePojoList;
    }

    public String getMainDimViewIdString() {
        return mainDimViewIdString;
    }

    public void setMainDimViewIdString(String mainDimViewIdString) {
        this.mainDimViewIdString = mainDimViewIdString;
    }

    public String getMainDimViewNumberString() {
        return mainDimViewNumberString;
    }

    public void setMainDimViewNumberString(String mainDimViewNumberString) {
        this.mainDimViewNumberString = mainDimViewNumberString;
    }

    public List<RuleRangePojo> getRuleRangePojoList() {
        return ruleRangePojoList;
    }

    public void setRuleRangePojoList(List<RuleRangePojo> ruleRangePojoList) {
        this.ruleRangePojoList = ruleRangePojoList;
    }

}
