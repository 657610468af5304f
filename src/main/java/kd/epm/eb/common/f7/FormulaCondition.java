package kd.epm.eb.common.f7;

import java.util.List;
import kd.epm.eb.common.dao.formula.MemberCondition;

public class FormulaCondition {
    private String dimensionNumber;
    private List<kd.epm.eb.common.f7.MemberCondition> memberList;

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

}
