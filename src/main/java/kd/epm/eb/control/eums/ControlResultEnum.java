package kd.epm.eb.control.eums;

/**
 * Outcome of a budget control request.
 */
public enum ControlResultEnum {

	/** the request is within the budget */
	PASS(0, "pass"),
	/** the request exceeds the available budget */
	BEYOND(1, "beyond"),
	/** the bill is not under budget control */
	DONTCONTROL(2, "dontcontrol");

	/**
	 * For all three values as declared, the index equals the ordinal.
	 */
	private final int index;
	private final String number;

	ControlResultEnum(int index, String number) {
		this.index = index;
		this.number = number;
	}

	public int getIndex() {
		return index;
	}

	public String getNumber() {
		return number;
	}
}
