package kd.epm.eb.common.execanalyse;

import java.util.List;

public class SplitDimRange {
    private List<SplitMemberRange> memberRanges;

    public List<SplitMemberRange> getMemberRanges() {
        return memberRanges;
    }

    public void setMemberRanges(List<SplitMemberRange> memberRanges) {
        this.memberRanges = memberRanges;
    }

}
