package kd.epm.eb.control.eums;

/**
 * How a bill line takes budget: occupation (reserved), execution (spent) or not controlled.
 */
public enum ControlTypeEnum {

	/**
	 * For all three values as declared, the index equals the ordinal.
	 */
	OCCUPATION(0, "Occupation"),
	EXECUTE(1, "Execute"),
	NOTCONTROL(2, "NotControl");

	private final int index;
	private final String number;

	ControlTypeEnum(int index, String number) {
		this.index = index;
		this.number = number;
	}

	public int getIndex() {
		return index;
	}

	public String getNumber() {
		return number;
	}

	/**
	 * The type with the given number (case ignored), or null for an unknown or empty number.
	 */
	public static ControlTypeEnum valueOfNumber(String number) {
		// Null returns at once; an empty or unknown number falls through the loop to null.
		if (number == null) {
			return null;
		}
		for (ControlTypeEnum type : values()) {
			if (type.number.equalsIgnoreCase(number)) {
				return type;
			}
		}
		return null;
	}
}
