/*
 * Compares warning data rows by the text of itemnumber, and only on a tie by the text of item. A
 * missing value reads as empty text, so it sorts before any non-empty text.
 */
package kd.epm.eb.control.warning;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

/**
 * Orders warning data rows by their item member numbers, then by item label.
 */
public class ControlWarnDataCompartor implements Comparator<Map<String, Object>> {

	@Override
	public int compare(Map<String, Object> o1, Map<String, Object> o2) {
		int result = text(o1.get("itemnumber")).compareTo(text(o2.get("itemnumber")));
		if (result != 0) {
			return result;
		}
		return text(o1.get("item")).compareTo(text(o2.get("item")));
	}

	private static String text(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Object[]) {
			// Array values are joined with '!' and nulls become empty, so {"A", null} gives "A!".
			return String.join("!", Arrays.stream((Object[]) value).map(v -> v == null ? "" : v.toString()).toArray(String[]::new));
		}
		return value.toString();
	}
}
