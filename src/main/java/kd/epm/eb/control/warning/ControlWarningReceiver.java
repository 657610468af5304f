package kd.epm.eb.control.warning;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.utils.IDUtils;

/**
 * A recipient mapping of warning schemes (t_eb_recipientmapping with its entries and persons):
 * who receives the warnings of an org. Types, tried in the order of RECEIVERS:
 * "user" - persons mapped to the org itself; "admin" - persons mapped to the org's bail orgs;
 * "default" - the persons in charge of the org's bail orgs (default mapping).
 */
public class ControlWarningReceiver {

	public static final String[] RECEIVERS = {"user", "admin", "default"};

	private final Long id;
	private final boolean isDefault;
	private final String orgType;
	/** org id to the user ids mapped to it */
	private final Map<Long, Set<Long>> orgPersons = new HashMap<>(16);

	/**
	 * @param rec the first joined row of the mapping (fid, forgtype, fisdefault)
	 */
	public ControlWarningReceiver(Map<String, Object> rec) {
		this.id = IDUtils.toLong(rec.get("fid"));
		Object def = rec.get("fisdefault");
		// Only "1" or "true" in any case marks the default mapping; null or anything else does
		// not.
		this.isDefault = def != null && ("1".equals(def.toString()) || "true".equalsIgnoreCase(def.toString()));
		Object type = rec.get("forgtype");
		this.orgType = type == null ? "" : type.toString();
	}


	/**
	 * Adds the person of one joined row to its org, when the entry is enabled.
	 */
	public void buildReciever(Map<String, Object> rec) {
		Long orgId = IDUtils.toLong(rec.get("forg"));
		Long userId = IDUtils.toLong(rec.get("fbasedataid"));
		Object status = rec.get("fstatus");
		// A missing status counts as enabled. Rows without a valid org or user are dropped, and a
		// person mapped twice to one org is kept once.
		boolean enabled = status == null || "1".equals(status.toString()) || "true".equalsIgnoreCase(status.toString());
		if (enabled && IDUtils.isNotNull(orgId) && IDUtils.isNotNull(userId)) {
			orgPersons.computeIfAbsent(orgId, k -> new LinkedHashSet<>(4)).add(userId);
		}
	}

	/**
	 * The receiver types this mapping serves.
	 */
	public List<String> getTypes() {
		List<String> types = new ArrayList<>(3);
		if (isDefault) {
			types.add("default");
		}
		if (!orgPersons.isEmpty()) {
			// Only org type "admin" serves "admin"; every other org type, empty included, serves
			// "user". A default mapping with persons serves two types.
			types.add("admin".equals(orgType) ? "admin" : "user");
		}
		return types;
	}

	/**
	 * Adds to receivers (under the type) the users who receive the warnings of the org.
	 */
	public void receiver(Long bgorgunitid, Map<String, List<Long>> receivers, String type,
			Map<Long, Set<Long>> bailOrgMap, Map<Long, Set<Long>> orgPesonMap) {
		Set<Long> users = new LinkedHashSet<>(8);
		// Any type other than user, admin or default adds nothing.
		if ("user".equals(type)) {
			Set<Long> persons = orgPersons.get(bgorgunitid);
			if (persons != null) {
				users.addAll(persons);
			}
		} else if ("admin".equals(type) || "default".equals(type)) {
			// Admin and default both go through the org's bail orgs. Admin takes this mapping's
			// persons, default the persons in charge from orgPesonMap. bailOrgMap must not be null
			// for these types.
			Set<Long> bailOrgs = bailOrgMap.get(bgorgunitid);
			if (bailOrgs != null) {
				for (Long bailOrg : bailOrgs) {
					Set<Long> persons = "admin".equals(type) ? orgPersons.get(bailOrg) : orgPesonMap.get(bailOrg);
					if (persons != null) {
						users.addAll(persons);
					}
				}
			}
		}
		// Finding no users leaves receivers untouched. Otherwise each user is appended once, in
		// first-seen order, even across repeated calls.
		if (!users.isEmpty()) {
			List<Long> list = receivers.computeIfAbsent(type, k -> new ArrayList<>(8));
			for (Long user : users) {
				if (!list.contains(user)) {
					list.add(user);
				}
			}
		}
	}
}
