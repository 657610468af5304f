/*
 * Describes how the adjustable members of one dimension are given in an approval plan, either by
 * level or as a range of a member, with the chosen members kept as ids.
 */
package kd.epm.eb.common.centralapproval;

import java.util.Set;

public class ApproveAdjustDimEntry {
    private String dimNumber;
    private String entityField;
    private String level;
    private Set<Long> members;
    /**
     * Holds only LEVEL ("1"), RANGE_MEMBER ("2") or null; getTypeByValue returns null for any
     * other stored value.
     */
    private ApproveAdjDimTypeEnum.RangeTypeEnum type;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getEntityField() {
        return entityField;
    }

    public void setEntityField(String entityField) {
        this.entityField = entityField;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public Set<Long> getMembers() {
        return members;
    }

    public void setMembers(Set<Long> members) {
        this.members = members;
    }

    public ApproveAdjDimTypeEnum.RangeTypeEnum getType() {
        return type;
    }

    public void setType(ApproveAdjDimTypeEnum.RangeTypeEnum type) {
        this.type = type;
    }

}
