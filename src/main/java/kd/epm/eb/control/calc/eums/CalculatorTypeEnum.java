package kd.epm.eb.control.calc.eums;

/**
 * Values that can be calculated from one budget balance. The number is the key used in warning
 * conditions and in the execution analysis columns.
 */
public enum CalculatorTypeEnum {

	/** budget amount */
	BUDGET("budget", true),
	/** occupied amount */
	OCCUPATION("occupation", true),
	/** executed amount */
	EXECUTE("execute", true),
	/** actual amount */
	ACTUAL("actual", true),
	/** available balance */
	BALANCE("balance", true),
	/** execution rate as a fraction (shown with a percent format): actual (occupation included) / budget */
	RATE("rate", true),
	/** execution rate as a fraction of the earlier versions: actual / budget */
	RATE_OLD("rate_old", false),
	/** time progress as a fraction of the business year at the business time */
	TIME_PLAN("time_plan", false);

	private final String number;
	/**
	 * Decides whether getWaringTypes offers the type to warning rules.
	 */
	private final boolean warning;

	CalculatorTypeEnum(String number, boolean warning) {
		this.number = number;
		this.warning = warning;
	}

	public String getNumber() {
		return number;
	}

	/**
	 * The types offered to control warning rules.
	 */
	public static CalculatorTypeEnum[] getWaringTypes() {
		// Counted first so the array has the exact size. The result keeps declaration order:
		// BUDGET to RATE, six types.
		int count = 0;
		for (CalculatorTypeEnum type : values()) {
			if (type.warning) {
				count++;
			}
		}
		CalculatorTypeEnum[] types = new CalculatorTypeEnum[count];
		int i = 0;
		for (CalculatorTypeEnum type : values()) {
			if (type.warning) {
				types[i++] = type;
			}
		}
		return types;
	}

	/**
	 * The type with the given number (case ignored), or null.
	 */
	public static CalculatorTypeEnum getByNumber(String number) {
		if (number == null) {
			return null;
		}
		for (CalculatorTypeEnum type : values()) {
			// The first match wins; no two numbers are equal even ignoring case, so the loop order
			// does not change the result.
			if (type.number.equalsIgnoreCase(number)) {
				return type;
			}
		}
		return null;
	}
}
