/*
 * Holds one batch plan row as a single left RuleBatchPlanFormulaPojo and a list of right ones, so
 * one left side pairs with any number of right sides.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

public class RuleBatchPlanRowPojo {
    private RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo;
    /**
     * Stored by reference and null until set, so readers must allow for both a null list and an
     * empty one.
     */
    private List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList;

    public RuleBatchPlanFormulaPojo getLeftRuleBatchPlanFormulaPojo() {
        return leftRuleBatchPlanFormulaPojo;
    }

    public void setLeftRuleBatchPlanFormulaPojo(RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo) {
        this.leftRuleBatchPlanFormulaPojo = leftRuleBatchPlanFormulaPojo;
    }

    public List<RuleBatchPlanFormulaPojo> getRightRuleBatchPlanFormulaPojoList() {
        return rightRuleBatchPlanFormulaPojoList;
    }

    public void setRightRuleBatchPlanFormulaPojoList(List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList) {
        this.rightRuleBatchPlanFormulaPojoList = rightRuleBatchPlanFormulaPojoList;
    }

}
