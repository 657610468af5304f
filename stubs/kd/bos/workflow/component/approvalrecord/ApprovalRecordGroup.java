// Stand-in for the host platform's approval record group.
package kd.bos.workflow.component.approvalrecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A plain group of approval record lines. */
public class ApprovalRecordGroup implements IApprovalRecordGroup, Serializable {
    private static final long serialVersionUID = 1L;

    private String groupDecisionType;
    private final List<IApprovalRecordItem> children = new ArrayList<>();

    public ApprovalRecordGroup(String groupDecisionType) {
        this.groupDecisionType = groupDecisionType;
    }

    @Override
    public String getGroupDecisionType() {
        return groupDecisionType;
    }

    public void setGroupDecisionType(String groupDecisionType) {
        this.groupDecisionType = groupDecisionType;
    }

    @Override
    public List<IApprovalRecordItem> getChildren() {
        return children;
    }
}
