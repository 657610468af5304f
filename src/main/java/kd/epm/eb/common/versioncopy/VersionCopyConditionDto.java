/*
 * Pairs a dimension number with a list of member conditions as a plain mutable bean. Both fields
 * stay null until set, and the list is stored and returned as given.
 */
package kd.epm.eb.common.versioncopy;

import java.util.List;
import kd.epm.eb.common.dao.formula.MemberCondition;

public class VersionCopyConditionDto {
    private List<MemberCondition> conditions;
    private String dimNumber;

    public List<MemberCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<MemberCondition> conditions) {
        this.conditions = conditions;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

}
