/*
 * Serializable holder for one member combination shown under a failed rule row;
 * ReportShowExamineRow files these by memberKey.
 */
package kd.epm.eb.business.examinev2.vo;

import java.io.Serializable;
import java.util.Map;

/**
 * A member combination of a rule as shown on a report: its name, key, dataset, members and value.
 */
public class ReportShowExamineMemberBo implements Serializable {

    /**
     * Fixed version id for Java serialization.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String showName;
    /**
     * Key under which ReportShowExamineRow.addReportShowExamineMemberBo stores this object; a
     * second object with an equal key replaces the first in that row.
     */
    private String memberKey;
    private Long datasetId;
    /**
     * The cell value is held as text, not as a number.
     */
    private String value;
    private Map<String, String> dimToMemMap;

    public ReportShowExamineMemberBo() {
    }

    /**
     * Sets the identity fields only; value and dimToMemMap stay null until their setters run.
     */
    public ReportShowExamineMemberBo(String name, String showName, String memberKey, Long datasetId) {
        this.name = name;
        this.showName = showName;
        this.memberKey = memberKey;
        this.datasetId = datasetId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Map<String, String> getDimToMemMap() {
        return dimToMemMap;
    }

    /**
     * Stores the given map itself, not a copy.
     */
    public void setDimToMemMap(Map<String, String> dimToMemMap) {
        this.dimToMemMap = dimToMemMap;
    }
}
