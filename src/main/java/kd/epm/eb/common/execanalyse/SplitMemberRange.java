/*
 * Holds two ints, start and end, and a containAll flag. All three are set in the constructor and
 * can be changed later.
 */
package kd.epm.eb.common.execanalyse;

public class SplitMemberRange {
    private int end;
    private int start;
    private boolean containAll;

    /**
     * Takes start before end, although the fields are declared in the other order. Nothing here
     * checks that start is not greater than end.
     */
    public SplitMemberRange(int start, int end, boolean containAll) {
        this.start = start;
        this.end = end;
        this.containAll = containAll;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public boolean isContainAll() {
        return containAll;
    }

    public void setContainAll(boolean containAll) {
        this.containAll = containAll;
    }

}
