package kd.epm.eb.control.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;

/**
 * Exemptions from budget control: accounts whitelisted for a bill (entity "eb_bgcontrolwhite"),
 * and models whose control version runs in free state.
 */
public class BgControlWhiteUtils {

	public static final String ENTITY = "eb_bgcontrolwhite";

	private BgControlWhiteUtils() {
	}

	/**
	 * Marks the lines whose budget account is whitelisted for the bill as not controlled; true
	 * when a line was marked.
	 */
	public static boolean isExitAccount(LogStats stats, String entityNumber, Collection<IControlParam> controlParams, BgControlScheme scheme) {
		if (entityNumber == null || controlParams == null || controlParams.isEmpty()) {
			return false;
		}
		QFilter filter = new QFilter("fieldtable", "=", entityNumber);
		if (scheme != null && scheme.getModelId() != null) {
			// Rows of the scheme's model and rows with model id 0 both apply. Without a model id,
			// rows of every model apply.
			filter.and(new QFilter("model.id", "in", new Long[]{scheme.getModelId(), 0L}));
		}
		DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "account.number", filter.toArray());
		Set<String> accounts = new HashSet<>(8);
		for (DynamicObject row : rows) {
			accounts.add(row.getString("account.number"));
		}
		boolean found = false;
		// The loop goes on after a hit, so every whitelisted line is marked. Lines without an
		// account are never marked.
		for (IControlParam param : controlParams) {
			Member account = param.getAccount(true);
			if (account != null && accounts.contains(account.getNumber())) {
				param.setControlType(ControlTypeEnum.NOTCONTROL);
				found = true;
				if (stats != null) {
					stats.addInfo("white-account: " + account.getNumber());
				}
			}
		}
		return found;
	}

	/**
	 * Whether the model's control version is in free state (unknown members are skipped instead
	 * of reported).
	 */
	public static boolean isFreeType(BizModel bizModel, BgControlData controlData) {
		if (bizModel == null) {
			return false;
		}
		DynamicObject version = bizModel.getStartVersion();
		// A version whose entity type lacks the isfreetype property counts as not free.
		boolean free = version != null && version.getDataEntityType() != null
				&& version.getDataEntityType().getProperties().containsKey("isfreetype") && version.getBoolean("isfreetype");
		if (free && controlData != null && controlData.getStats() != null) {
			controlData.getStats().addInfo("free-type model: " + bizModel.getNumber());
		}
		return free;
	}
}
