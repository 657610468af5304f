/*
 * The filter step of a ranking function: the member ranges to draw members from, which start as an
 * empty list, and a JudgeCondition that stays null when no JSON value is given for it.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;

public class MemberFilter {
    private JudgeCondition filterCondition;
    private List<MemberRange> memberRanges = new ArrayList<>();

    public JudgeCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(JudgeCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public List<MemberRange> getMemberRanges() {
        return memberRanges;
    }

    public void setMemberRanges(List<MemberRange> memberRanges) {
        this.memberRanges = memberRanges;
    }

}
