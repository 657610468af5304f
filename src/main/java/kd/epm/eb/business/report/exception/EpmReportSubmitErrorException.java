/*
 * Unchecked exception carrying only a message, so throwers need not declare it.
 */
package kd.epm.eb.business.report.exception;

public class EpmReportSubmitErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EpmReportSubmitErrorException(String message) {
        super(message);
    }
}
