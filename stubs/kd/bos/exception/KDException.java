// Stand-in for the host platform's type kd.bos.exception.KDException: an unchecked exception carrying an ErrorCode.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private ErrorCode errorCode;
    private Object[] args;

    public KDException(ErrorCode errorCode, Object... args) {
        super(message(errorCode, args), cause(args));
        this.errorCode = errorCode;
        this.args = args;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(message(errorCode, args == null || args.length == 0 && cause != null
                ? new Object[]{cause.getMessage()} : args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    public KDException(String message) {
        super(message);
    }

    private static Throwable cause(Object[] args) {
        if (args != null) {
            for (Object a : args) {
                if (a instanceof Throwable) {
                    return (Throwable) a;
                }
            }
        }
        return null;
    }

    static String message(ErrorCode errorCode, Object[] args) {
        String msg = errorCode == null ? null : errorCode.getMessage();
        if (msg == null) {
            return args != null && args.length > 0 && args[0] != null ? String.valueOf(args[0]) : null;
        }
        if (args != null && args.length > 0 && msg.contains("%")) {
            try {
                return String.format(msg, args);
            } catch (RuntimeException e) {
                return msg;
            }
        }
        return msg;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public Object[] getArgs() {
        return args;
    }
}
