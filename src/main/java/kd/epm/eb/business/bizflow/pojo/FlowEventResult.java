/*
 * Mutable result holder with two flags and a message. All fields start as false or null until a
 * setter is called.
 */
package kd.epm.eb.business.bizflow.pojo;

/**
 * 业务流程事件消息的处理结果：是否成功、是否取消及说明。
 */
public class FlowEventResult {

    private boolean success;

    private boolean cancel;

    private String message;


    public void setSuccess(boolean success) {
        this.success = success;
    }


    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isCancel() {
        return cancel;
    }

    @Override
    public String toString() {
        // Gives, for example, "FlowEventResult{success=true, cancel=false, message=null}"; a
        // subclass shows its own simple name.
        return getClass().getSimpleName() + "{success=" + success + ", cancel=" + cancel + ", message=" + message + '}';
    }
}
