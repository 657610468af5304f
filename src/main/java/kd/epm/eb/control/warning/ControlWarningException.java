package kd.epm.eb.control.warning;

import kd.bos.exception.KDBizException;

/**
 * Raised when warning data cannot be built (too many member combinations, a missing member).
 */
public class ControlWarningException extends KDBizException {

	/**
	 * Kept fixed so serialized instances stay readable by this class.
	 */
	private static final long serialVersionUID = -6087386212624862398L;

	public ControlWarningException(String message) {
		super(message);
	}
}
