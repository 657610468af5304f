package kd.epm.eb.common.examine.request;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CheckRange {
    private Map<String, Set<String>> checkRange;
    private List<ReportRelation> relationList;
    private Map<String,Set<String>> rowCheckRange;
    private int seq;

    public Map<String, Set<String>> getCheckRange() {
        return checkRange;
    }

    public void setCheckRange(Map<String, Set<String>> checkRange) {
        this.checkRange = checkRange;
    }

    public List<ReportRelation> getRelationList() {
        return relationList;
    }

    public void setRelationList(List<ReportRelation> relationList) {
        this.relationList = relationList;
    }

    public Map<String,Set<String>> getRowCheckRange() {
        return rowCheckRange;
    }

    public void setRowCheckRange(Map<String,Set<String>> rowCheckRange) {
        this.rowCheckRange = rowCheckRange;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

}
