package kd.epm.eb.control.warning;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The members one entry of a warning scheme watches, by dimension id.
 */
public class ControlWarningSchemeEntry {

	private final Map<Long, List<Long>> memberMap = new LinkedHashMap<>(8);

	public Map<Long, List<Long>> getMemberMap() {
		return memberMap;
	}
}
