/*
 * Describes one range of an examine check: a sequence number, dimension views, member sets per
 * dimension, an optional row range and optional relations between members. Both constructors that
 * take arguments set the sequence, views and range, and the longer one also sets the relations.
 * toLogString summarizes the range using counts only.
 */
package kd.epm.eb.common.examine.request;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CheckRange {
    private Map<String, Set<String>> checkRange;
    private List<ReportRelation> relationList;
    private Map<String,Set<String>> rowCheckRange;
    private int seq;
    /**
     * Has a getter but no setter, so only a constructor can set it; the no-argument constructor
     * leaves it null.
     */
    private Map<String,Long> dimensionViews;

    public CheckRange() {
    }

    public CheckRange(int seq, Map<String,Long> dimensionViews, Map<String,Set<String>> checkRange) {
        this.seq = seq;
        this.dimensionViews = dimensionViews;
        this.checkRange = checkRange;
    }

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


    /**
     * Delegates to the three-argument constructor, so rowCheckRange stays null here as well.
     */
    public CheckRange(int seq, Map<String, Long> dimensionViews, Map<String, Set<String>> checkRange, List<ReportRelation> relationList) {
        this(seq, dimensionViews, checkRange);
        this.relationList = relationList;
    }

    public Map<String, Long> getDimensionViews() {
        return dimensionViews;
    }

    /** The range in short for the logs: sequence, dimension and member count. */
    public String toLogString() {
        // With seq 2 and a range holding Account with two members and Entity with a null set, the
        // result is "seq=2,range={Account:2;Entity:0;},relations=0"; entries follow the map's own
        // iteration order.
        StringBuilder sb = new StringBuilder("seq=").append(seq).append(",range={");
        if (checkRange != null) {
            for (Map.Entry<String, Set<String>> e : checkRange.entrySet()) {
                sb.append(e.getKey()).append(':').append(e.getValue() == null ? 0 : e.getValue().size()).append(';');
            }
        }
        sb.append("},relations=").append(relationList == null ? 0 : relationList.size());
        return sb.toString();
    }
}
