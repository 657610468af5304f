// Stand-in for the host platform's type kd.bos.workflow.component.approvalrecord.IApprovalRecordItem.
package kd.bos.workflow.component.approvalrecord;

/** One line of a bill's approval record: the node, the user and the result. */
public interface IApprovalRecordItem {
    String getActivityId();

    String getActivityName();

    /** The result text; a task still waiting reads "待审核". */
    String getResult();

    /** The user's name (with "|"-separated details after it). */
    String getAssignee();

    /** The user's id as text. */
    String getUserStr();

    Long getUserId();

    String getMessage();
}
