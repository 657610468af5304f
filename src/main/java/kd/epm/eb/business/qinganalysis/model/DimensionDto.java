/*
 * Carries one dimension of a data source field with the members chosen in it.
 * QingAnalysisDSVarService.save scans these members for report variables, and DsDataModel lists
 * these objects as text, hidden and value-column dimensions.
 */
package kd.epm.eb.business.qinganalysis.model;

import java.io.Serializable;
import java.util.List;

/**
 * A dimension of a light-analysis data source field and the members chosen in it.
 */
public class DimensionDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private String dimName;
    /**
     * May be null; save skips a dimension whose list is null.
     */
    private List<DimMemberDto> members;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public List<DimMemberDto> getMembers() {
        return members;
    }

    public void setMembers(List<DimMemberDto> members) {
        this.members = members;
    }
}
