/*
 * Groups the business range of a template: lists of Long member ids keyed by string, the business
 * plan keys, and the key of the budget sum field.
 */
package kd.epm.eb.common.applyTemplate.entity;

import java.util.List;
import java.util.Map;

public class ApplyTemplateBizRange {
    /**
     * Null until set; the getter does not supply an empty map.
     */
    private Map<String,List<Long>> members;
    private List<String> bizPlanKeys;
    private String budgetSumFieldKey;

    public Map<String,List<Long>> getMembers() {
        return members;
    }

    public void setMembers(Map<String,List<Long>> members) {
        this.members = members;
    }

    public List<String> getBizPlanKeys() {
        return bizPlanKeys;
    }

    public void setBizPlanKeys(List<String> bizPlanKeys) {
        this.bizPlanKeys = bizPlanKeys;
    }

    public String getBudgetSumFieldKey() {
        return budgetSumFieldKey;
    }

    public void setBudgetSumFieldKey(String budgetSumFieldKey) {
        this.budgetSumFieldKey = budgetSumFieldKey;
    }

}
