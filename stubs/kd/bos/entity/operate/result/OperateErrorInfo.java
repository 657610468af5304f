// Stand-in for the host platform's type kd.bos.entity.operate.result.OperateErrorInfo.
package kd.bos.entity.operate.result;

import java.io.Serializable;

/** One error of an operation: the object it concerns, the check that raised it and its text. */
public class OperateErrorInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String errorCode;
    private String message;
    private Object pkValue;
    private String title;


    public OperateErrorInfo(String errorCode, String message, Object pkValue) {
        this.errorCode = errorCode;
        this.message = message;
        this.pkValue = pkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return message;
    }
}
