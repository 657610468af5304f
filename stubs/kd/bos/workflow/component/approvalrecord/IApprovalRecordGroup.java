// Stand-in for the host platform's type kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup.
package kd.bos.workflow.component.approvalrecord;

import java.util.List;

/** A group of approval record lines made by one step ("submit", "approve", "reject", "pending"...). */
public interface IApprovalRecordGroup {
    String getGroupDecisionType();

    List<IApprovalRecordItem> getChildren();
}
