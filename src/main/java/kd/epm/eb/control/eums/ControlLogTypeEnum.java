package kd.epm.eb.control.eums;

/**
 * Kinds of detail lines written to the budget control log, in the order a control run passes them.
 */
public enum ControlLogTypeEnum {

	CONTROLPROCESSADD("1"),
	CONTROLPROCESSOCC("2"),
	CONTROLPROCESSEXECUTE("3"),
	CONTROLPROCESSCONDITION("4"),
	CONTROLPROCESSRANGE("5"),
	CONTROLMODEL("6"),
	/**
	 * Numbers skip "7", so from here on the number and the ordinal differ.
	 */
	CONTROLMEMBER("8"),
	CONTROLWRITEOFF("9"),
	CONTROLRESULT("10");

	private final String number;

	ControlLogTypeEnum(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
