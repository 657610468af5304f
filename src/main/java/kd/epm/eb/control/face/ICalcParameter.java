package kd.epm.eb.control.face;

/**
 * The input a control run works on: a bill given by id, by object, by entries or by members.
 */
public interface ICalcParameter {

	/**
	 * True when the input holds what the run needs.
	 */
	boolean check();

	/**
	 * May be null when the input has no single bill, as with an empty id set.
	 */
	String getBizId();

	String getBizNumber();
}
