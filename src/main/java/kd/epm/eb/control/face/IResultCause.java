package kd.epm.eb.control.face;

/**
 * Why a control request did not pass: the bill line that exceeded its budget.
 */
public interface IResultCause {

	/**
	 * IControlParam extends both the balance and the amount, so the cause gives access to both.
	 */
	IControlParam getControlParam();

	/**
	 * True when the setting of the line allows exceeding the budget (a warning only).
	 */
	boolean isBeyond();

	String getMessage();
}
