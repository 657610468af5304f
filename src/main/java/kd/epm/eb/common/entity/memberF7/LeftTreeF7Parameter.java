/*
 * Extends the shared picker settings with two flags on selecting roots and a permission map.
 */
package kd.epm.eb.common.entity.memberF7;

import java.util.Set;
public class LeftTreeF7Parameter extends BaseF7Parameter {
    /**
     * Typed Object, so any value is accepted; readers must cast it to whatever type the caller
     * stored.
     */
    private Object combPermMap;
    /**
     * Starts false, like canSelectRoot.
     */
    private boolean canSelectBudgetPeriodRoot;
    private boolean canSelectRoot;

    public Object getCombPermMap() {
        return combPermMap;
    }

    public void setCombPermMap(Object combPermMap) {
        this.combPermMap = combPermMap;
    }

    public boolean isCanSelectBudgetPeriodRoot() {
        return canSelectBudgetPeriodRoot;
    }

    public void setCanSelectBudgetPeriodRoot(boolean canSelectBudgetPeriodRoot) {
        this.canSelectBudgetPeriodRoot = canSelectBudgetPeriodRoot;
    }

    public boolean isCanSelectRoot() {
        return canSelectRoot;
    }

    public void setCanSelectRoot(boolean canSelectRoot) {
        this.canSelectRoot = canSelectRoot;
    }

}
