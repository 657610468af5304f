// Stand-in for the host platform's type kd.bos.entity.operate.result.OperationResult.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

/** The outcome of an operation: success, message, the keys it went through for, and errors. */
public class OperationResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String message;
    private List<Object> successPkIds = new ArrayList<>();
    private int billCount;
    private ValidateResultCollection validateResult = new ValidateResultCollection();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds == null ? new ArrayList<Object>() : successPkIds;
    }

    /** The number of bills the operation was run on. */
    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    /** Every error of the operation and of its validators. */
    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        return getAllErrorInfo();
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResultCollection validateResult) {
        this.validateResult = validateResult;
    }

    /** Errors of the operation itself, then those of its validators. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> out = new ArrayList<>(allErrorInfo);
        if (validateResult != null) {
            out.addAll(validateResult.getAllErrorInfo());
        }
        return out;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
        success = false;
    }
}
