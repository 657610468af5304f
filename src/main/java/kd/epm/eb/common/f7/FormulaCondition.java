/*
 * Pairs a dimension, given by number, short number and boxed id, with its list of MemberCondition
 * entries. Every field is null until set.
 */
package kd.epm.eb.common.f7;

import java.util.List;
import kd.epm.eb.common.f7.MemberCondition;

public class FormulaCondition {
    private String dimensionNumber;
    /**
     * Null until setMemberList runs. The list is kept by reference, so edits the caller makes
     * later show through getMemberList.
     */
    private List<kd.epm.eb.common.f7.MemberCondition> memberList;
    private String dimShortNumber;
    private Long dimension;

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public List<kd.epm.eb.common.f7.MemberCondition> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<kd.epm.eb.common.f7.MemberCondition> memberList) {
        this.memberList = memberList;
    }

    public String getDimShortNumber() {
        return dimShortNumber;
    }

    public void setDimShortNumber(String dimShortNumber) {
        this.dimShortNumber = dimShortNumber;
    }

    public Long getDimension() {
        return dimension;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }
}
