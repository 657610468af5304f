// Stand-in for the host platform's type kd.bos.entity.validate.ValidateResultCollection.
package kd.bos.entity.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** The results of every validator of an operation. */
public class ValidateResultCollection implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<ValidateResult> results = new ArrayList<>();

    public void addValidateError(ValidateResult result) {
        results.add(result);
    }

    /** The results that hold at least one error. */
    public List<ValidateResult> getValidateErrors() {
        List<ValidateResult> out = new ArrayList<>();
        for (ValidateResult r : results) {
            if (!r.isSuccess()) {
                out.add(r);
            }
        }
        return out;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> out = new ArrayList<>();
        for (ValidateResult r : results) {
            out.addAll(r.getAllErrorInfo());
        }
        return out;
    }

    public int getErrorCount() {
        return getAllErrorInfo().size();
    }
}
