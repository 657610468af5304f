package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of SplitMemberRange entries, created on the first addMemberRange call when no
 * list was set.
 */
public class SplitDimRange {
    private List<SplitMemberRange> memberRanges;

    public List<SplitMemberRange> getMemberRanges() {
        return memberRanges;
    }

    public void setMemberRanges(List<SplitMemberRange> memberRanges) {
        this.memberRanges = memberRanges;
    }


    public void addMemberRange(SplitMemberRange range) {
        if (memberRanges == null) {
            memberRanges = new ArrayList<>(8);
        }
        memberRanges.add(range);
    }

    /**
     * No null or bounds check. With no range added this throws NullPointerException, and an index
     * outside 0 to size minus 1 throws IndexOutOfBoundsException.
     */
    public SplitMemberRange getMemberRange(int index) {
        return memberRanges.get(index);
    }
}
