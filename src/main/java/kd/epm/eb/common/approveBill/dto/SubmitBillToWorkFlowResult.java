/*
 * Result of pushing approval bills to a workflow: an operation result, the ids of bills submitted
 * with success, and an overall flag.
 */
package kd.epm.eb.common.approveBill.dto;

import java.util.Collections;
import java.util.LinkedHashSet;
import kd.bos.entity.operate.result.OperationResult;
import java.util.Set;

public class SubmitBillToWorkFlowResult {
    /**
     * Starts as a fresh OperationResult, so a getter call right after construction returns a
     * non-null value.
     */
    private OperationResult operationResult = new OperationResult();
    /**
     * The synchronized set lets several threads add ids at once and keeps the order in which they
     * were added. Iterating over it still needs a block synchronized on the set. A set passed to
     * the setter replaces it as given, with no synchronization added.
     */
    private Set<Long> submitSuccessApproveBillIds = Collections.synchronizedSet(new LinkedHashSet<>());
    private boolean success;

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public Set<Long> getSubmitSuccessApproveBillIds() {
        return submitSuccessApproveBillIds;
    }

    public void setSubmitSuccessApproveBillIds(Set<Long> submitSuccessApproveBillIds) {
        this.submitSuccessApproveBillIds = submitSuccessApproveBillIds;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

}
