// Stand-in for the host platform's type kd.bos.exception.BosErrorCode: the platform's common error codes.
package kd.bos.exception;

public final class BosErrorCode {
    private BosErrorCode() {
    }

    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");
    public static final ErrorCode bOS = new ErrorCode("bos.bOS", "%s");
}
