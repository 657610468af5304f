/*
 * Business exception for the analysis canvas that can carry a component error code next to its
 * message. AbstractItemService.queryBaseValue catches it and copies the code to the item, using
 * CODE_ERR_NORMAL when the code is null.
 */
package kd.epm.eb.business.analysiscanvas.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 分析画布业务异常。code 是组件的错误码（见 AnalysisCanvasConstants.CODE_ERR_*），
 * 未指定时为 null，调用方按普通错误（1）处理。
 */
public class AnalysisCanvasException extends KDBizException {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null for the message-only and ErrorCode constructors unless setCode is called.
     */
    private Integer code;

    public AnalysisCanvasException(String message) {
        super(message);
    }

    public AnalysisCanvasException(Integer code, String message) {
        super(message);
        this.code = code;
    }

    public AnalysisCanvasException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }
}
