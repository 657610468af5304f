package kd.epm.eb.control.utils;

/**
 * The org view budget control reads org structures and superior orgs in.
 */
public class BgControlOrgUtils {

	/** the administrative org view */
	private static final String ORG_UNIT_TYPE = "01";

	private BgControlOrgUtils() {
	}

	/**
	 * Returns one fixed view type that does not vary by model or bill.
	 */
	public static String getOrgUnitType() {
		return ORG_UNIT_TYPE;
	}
}
