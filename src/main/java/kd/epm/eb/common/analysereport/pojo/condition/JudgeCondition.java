/*
 * A condition held as an ordered list of comparisons. The list starts empty and is returned live,
 * so callers add to it directly.
 */
package kd.epm.eb.common.analysereport.pojo.condition;

import java.util.ArrayList;
import java.util.List;

public class JudgeCondition {
    private List<Condition> conditionList = new ArrayList<>();

    public List<Condition> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<Condition> conditionList) {
        this.conditionList = conditionList;
    }

}
