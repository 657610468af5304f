/*
 * Holds one numeric cell: a dataset id, a string-to-string map of the members that locate it, and
 * its BigDecimal value.
 */
package kd.epm.eb.common.decompose.entity;

import java.math.BigDecimal;
import java.util.Map;

public class BgNumberCell {
    private Long datasetId;
    private Map<String, String> memberMap;
    private BigDecimal value;

    /**
     * Leaves all three fields null until the setters fill them.
     */
    public BgNumberCell() {
    }

    /**
     * The map is kept by reference, not copied, so later changes to the caller's map show through
     * here.
     */
    public BgNumberCell(Long datasetId, Map<String,String> memberMap, BigDecimal value) {
        this.datasetId = datasetId;
        this.memberMap = memberMap;
        this.value = value;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public void setMemberMap(Map<String, String> memberMap) {
        this.memberMap = memberMap;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

}
