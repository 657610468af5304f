// Stand-in for the host platform's type kd.bos.entity.validate.ValidateResult.
package kd.bos.entity.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** The errors one validator found. */
public class ValidateResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private String validatorKey;
    private final List<OperateErrorInfo> errors = new ArrayList<>();


    public ValidateResult(String validatorKey) {
        this.validatorKey = validatorKey;
    }

    public String getValidatorKey() {
        return validatorKey;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }
}
