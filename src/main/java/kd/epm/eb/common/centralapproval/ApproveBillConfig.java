/*
 * Describes one approval configuration item of a bill: the approve type by id and number, the
 * template by id and number, the central org, the central scheme ids, the member matches, and
 * whether central approval is split. The fields are set only through setters, and none of them
 * checks or copies its argument.
 */
package kd.epm.eb.common.centralapproval;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApproveBillConfig {
    private long approveType;
    private String approveTypeNumber;
    private Long centralOrg;
    private Set<Long> centralSchemaIds;
    /**
     * Each list element maps strings to sets of member ids, so one config can carry several
     * separate match groups; an empty list and a null field are both possible, and nothing here
     * treats them differently.
     */
    private List<Map<String,Set<Long>>> matchMemberIds;
    private Long templateId;
    private String templateNumber;
    private boolean splitCentral;

    public long getApproveType() {
        return approveType;
    }

    public void setApproveType(long approveType) {
        this.approveType = approveType;
    }

    public String getApproveTypeNumber() {
        return approveTypeNumber;
    }

    public void setApproveTypeNumber(String approveTypeNumber) {
        this.approveTypeNumber = approveTypeNumber;
    }

    public Long getCentralOrg() {
        return centralOrg;
    }

    public void setCentralOrg(Long centralOrg) {
        this.centralOrg = centralOrg;
    }

    public Set<Long> getCentralSchemaIds() {
        return centralSchemaIds;
    }

    public void setCentralSchemaIds(Set<Long> centralSchemaIds) {
        this.centralSchemaIds = centralSchemaIds;
    }

    public List<Map<String,Set<Long>>> getMatchMemberIds() {
        return matchMemberIds;
    }

    public void setMatchMemberIds(List<Map<String,Set<Long>>> matchMemberIds) {
        this.matchMemberIds = matchMemberIds;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public boolean isSplitCentral() {
        return splitCentral;
    }

    public void setSplitCentral(boolean splitCentral) {
        this.splitCentral = splitCentral;
    }

}
