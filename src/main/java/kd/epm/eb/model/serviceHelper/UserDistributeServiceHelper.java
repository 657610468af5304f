package kd.epm.eb.model.serviceHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Which user groups users are distributed to.
 */
public class UserDistributeServiceHelper {

	private UserDistributeServiceHelper() {
	}

	/**
	 * Ids of every user group the user belongs to, as a new modifiable set.
	 */
	public static Set<Long> queryAllGroupByUserId(Long userId) {
		Set<Long> groupIds = new HashSet<>(8);
		if (userId == null) {
			// A null user gives an empty set that can still be added to.
			return groupIds;
		}
		// Read through the platform cache; each staff row gives one group, and repeats merge in
		// the set.
		Map<Object, DynamicObject> staffs = BusinessDataServiceHelper.loadFromCache("bos_usergroupstaff",
				"usergroup_id, user_id", new QFilter("user", "=", userId).toArray());
		if (staffs != null) {
			for (DynamicObject staff : staffs.values()) {
				groupIds.add(staff.getLong("usergroup_id"));
			}
		}
		return groupIds;
	}
}
