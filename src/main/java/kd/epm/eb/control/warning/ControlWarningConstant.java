package kd.epm.eb.control.warning;

/**
 * Constants of control warnings.
 */
public class ControlWarningConstant {

	/** id of the preset comparison item "time plan" offered in warning rule conditions */
	public static final long TIME_PLAN_ID = 1L;

	/** collection fields of a warning report entry, loaded apart from the flat fields */
	public static final String[] ENTRY_COLL_FIELDS = {"subentryentity", "userdefineds"};

	/**
	 * Holds constants only, so it cannot be instantiated.
	 */
	private ControlWarningConstant() {
	}
}
