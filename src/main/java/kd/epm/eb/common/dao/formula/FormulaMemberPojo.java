/*
 * Groups the data for one rule formula: the rule id, a member key, the main member with its view,
 * and the list of referenced dimension members as DimMemberPojo entries. There is no constructor,
 * so every field starts null.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;
import java.util.List;

/**
 * The members a rule formula refers to: its main member and the members of the other dimensions.
 */
public class FormulaMemberPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long ruleId;
    private String memberKey;
    private Long mainDimMemberId;
    private Long mainViewId;
    private String mainViewNumber;
    /**
     * Kept as the list handed to the setter, without a copy; it is null, not empty, until
     * setRefDimMembers is called.
     */
    private List<DimMemberPojo> refDimMembers;

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public Long getMainDimMemberId() {
        return mainDimMemberId;
    }

    public void setMainDimMemberId(Long mainDimMemberId) {
        this.mainDimMemberId = mainDimMemberId;
    }

    public Long getMainViewId() {
        return mainViewId;
    }

    public void setMainViewId(Long mainViewId) {
        this.mainViewId = mainViewId;
    }

    public String getMainViewNumber() {
        return mainViewNumber;
    }

    public void setMainViewNumber(String mainViewNumber) {
        this.mainViewNumber = mainViewNumber;
    }

    public List<DimMemberPojo> getRefDimMembers() {
        return refDimMembers;
    }

    public void setRefDimMembers(List<DimMemberPojo> refDimMembers) {
        this.refDimMembers = refDimMembers;
    }
}
