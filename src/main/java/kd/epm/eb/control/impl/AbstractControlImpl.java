package kd.epm.eb.control.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.BgContParamUtils;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.impl.calc.ControlLock;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.utils.BgControlOrgUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;

/**
 * Base of the control runners: holds the parameter and the log of one run, takes the budget locks
 * around a calculation and turns an exceeded result into the error shown to the user.
 */
public abstract class AbstractControlImpl {

	private static final Log log = LogFactory.getLog(AbstractControlImpl.class);

	/** message type of the control message template for exceeded budgets */
	private static final String BEYOND_MESSAGE_TYPE = "1";

	/** org view whose superiors count as parent orgs */
	private static final String ORG_VIEW = BgControlOrgUtils.getOrgUnitType();

	private final IControlParameter parameter;

	/**
	 * One collector per runner, shared by every step of its run.
	 */
	private final LogStats stats = new LogStats("budget-control-log : ");

	public AbstractControlImpl(IControlParameter parameter) {
		this.parameter = parameter;
	}

	public IControlParameter getParameter() {
		return parameter;
	}

	public LogStats getStats() {
		return stats;
	}

	/**
	 * Raises the parameter error unless there is a parameter with a valid calc parameter.
	 */
	protected void checkParameter() {
		// The null checks come first so that check() is never called on a missing calc parameter.
		if (parameter == null || parameter.getCalcParameter() == null || !parameter.getCalcParameter().check()) {
			ControlException.errorControlParameter();
		}
	}

	/**
	 * Runs the calculation: beforeLock unlocked, then lockDo while the budget of every lock key is
	 * locked.
	 */
	protected void lock(ControlLock calc) {
		if (calc == null) {
			return;
		}
		// A calc built without a parameter takes this runner's; one that already has its own keeps
		// it.
		if (calc.getParameter() == null) {
			calc.setParameter(parameter);
		}
		// beforeLock runs before the lock is taken, so that work is not done while the budget is
		// locked. Its result goes to lockDo.
		Object lockObject = calc.beforeLock();
		// tryLock sits outside the try, so a failed attempt never calls unlock for locks that were
		// not taken.
		calc.tryLock();
		try {
			stats.add("locked");
			calc.lockDo(lockObject);
		} finally {
			// Released even when lockDo throws, so a failed run does not keep the budget locked.
			calc.unlock();
		}
	}

	/**
	 * After a run: an exceeded result (outside a pure balance validation) becomes the control
	 * message, which is kept on the result and thrown; the bill's warning fields are set from the
	 * result.
	 */
	protected void checkResult(IControlParameter parameter) {
		if (parameter == null || parameter.getResult() == null) {
			return;
		}
		IControlResult result = parameter.getResult();
		// Warning fields are set before the BEYOND test, so passing results update them too, and
		// they are set before any throw.
		applyWarningResult(parameter.getBizObj(), result.getWarningResult());
		if (result.getResult() != ControlResultEnum.BEYOND) {
			return;
		}
		String message = BgControlUtils.getControlMessage(result.getCauses(), parameter.getEntityNumber(),
				result.isShowBeyondMessage(), BEYOND_MESSAGE_TYPE);
		result.setMessage(message);
		stats.addInfo("beyond:" + message);
		// isValidBalance may be null. Only an explicit true, as BeyondBalanceImpl sets, keeps the
		// message on the result without throwing.
		if (!Boolean.TRUE.equals(parameter.getControlManager().isValidBalance())) {
			throw new KDBizException(message);
		}
	}

	private void applyWarningResult(DynamicObject bizObj, Map<String, String> warningResult) {
		// Without a bill, a warning map or an entity type there is nothing to set.
		if (bizObj == null || warningResult == null || warningResult.isEmpty() || bizObj.getDataEntityType() == null) {
			return;
		}
		for (Map.Entry<String, String> entry : warningResult.entrySet()) {
			// A field the bill's entity does not have is skipped, so set never meets an unknown
			// property.
			if (bizObj.getDataEntityType().getProperties().containsKey(entry.getKey())) {
				// Stored as a boolean: "1" is true, and any other value, null included, is false.
				bizObj.set(entry.getKey(), "1".equals(entry.getValue()));
			}
		}
	}

	/**
	 * Settings of the control parameters for the bill's entity and business org.
	 */
	protected boolean[] getManagerParam(BizOrgUnit bizOrgUnit) {
		// A missing org unit sends a null org id to the parameter lookup.
		Long orgId = bizOrgUnit == null ? null : bizOrgUnit.getOrgId();
		return BgContParamUtils.getManagerParam(parameter.getEntityNumber(), orgId);
	}

	/**
	 * Whether the bill is under budget control by those settings.
	 */
	protected boolean isControl(boolean[] managerParam) {
		return BgContParamUtils.isControl(managerParam);
	}

	/**
	 * Whether the exceeded amount is shown in the control message.
	 */
	protected boolean isShowBeyondMessage(boolean[] managerParam) {
		return BgContParamUtils.isShowBeyondMessage(managerParam);
	}

	/**
	 * The business org and all its superior orgs, nearest first; kept on the control data too.
	 */
	protected Set<Long> getParentOrgIds(BgControlData controlData) {
		// Insertion order keeps the nearest org first; 8 is only a size hint.
		Set<Long> orgIds = new LinkedHashSet<>(8);
		if (controlData == null || controlData.getBizOrgUnit() == null || controlData.getBizOrgUnit().getOrgId() == null) {
			return orgIds;
		}
		Long orgId = controlData.getBizOrgUnit().getOrgId();
		// add returns false on an org already seen, which ends the walk, so a cycle in the org
		// tree cannot loop forever. An id that IDUtils counts as null also ends it. Example: org 3
		// under 2 under 1 gives [3, 2, 1].
		while (IDUtils.isNotNull(orgId) && orgIds.add(orgId)) {
			// One service call per level, so a deep tree costs one call for each level.
			Map<Long, Long> parents = OrgUnitServiceHelper.getDirectSuperiorOrg(ORG_VIEW, Collections.singletonList(orgId));
			orgId = parents == null ? null : parents.get(orgId);
		}
		// Only set when there is an org; the early return leaves the control data as it was.
		controlData.setParentIds(orgIds);
		return orgIds;
	}

	/**
	 * Source bills of this bill (entity number to ids) that hold control records in one of the
	 * models. Standard bills are traced through the conversion tracker; map-given bills name their
	 * source in "sourceid"/"sourcebostype".
	 */
	protected Map<String, HashSet<Long>> getSourceBillsV2(Collection<BizModel> models, IControlParameter parameter, LogStats stats) {
		Map<String, HashSet<Long>> sources = new HashMap<>(4);
		if (parameter == null || StringUtils.isEmpty(parameter.getBizId())) {
			return sources;
		}
		if (parameter.getControlManager().isStandard()) {
			Long bizId = IDUtils.toLong(parameter.getBizId());
			if (IDUtils.isNotNull(bizId)) {
				// Keyed by source entity number; a null answer counts as no sources.
				Map<String, HashSet<Long>> found = BFTrackerServiceHelper.findSourceBills(parameter.getEntityNumber(), new Long[]{bizId});
				if (found != null) {
					sources.putAll(found);
				}
			}
		} else if (parameter.getBizObjMaps() != null) {
			for (Map<String, Object> row : parameter.getBizObjMaps()) {
				Object sourceId = row.get("sourceid");
				Object sourceType = row.get("sourcebostype");
				// Rows that lack either key, or whose source id is empty, are skipped.
				if (sourceId != null && sourceType != null && StringUtils.isNotEmpty(sourceId.toString())) {
					sources.computeIfAbsent(sourceType.toString(), k -> new HashSet<>(4)).add(IDUtils.toLong(sourceId));
				}
			}
		}
		// With no sources, no record table is queried.
		if (sources.isEmpty()) {
			return sources;
		}
		Set<String> tables = new HashSet<>(4);
		// The shared record table is always searched along with each model's own table; the set
		// removes duplicate names.
		tables.add("t_eb_bgcontrolrecord");
		if (models != null) {
			for (BizModel model : models) {
				tables.add(model.getBgControlRecordTable());
			}
		}
		Set<Long> hasRecord = new HashSet<>(16);
		Set<Long> allIds = new HashSet<>(16);
		sources.values().forEach(allIds::addAll);
		for (String table : tables) {
			// Tables missing from the database are skipped rather than failing the query.
			if (!DB.exitsTable(BgBaseConstant.epm, table)) {
				continue;
			}
			SqlBuilder sql = new SqlBuilder();
			sql.append("select distinct fbizid from " + table + " where ");
			// Each table gets one IN list holding the source ids of every entity.
			sql.appendIn("fbizid", allIds.stream().map(String::valueOf).toArray());
			// try-with-resources closes the DataSet even when reading fails.
			try (DataSet ds = DB.queryDataSet("querySourceRecord", BgBaseConstant.epm, sql)) {
				for (Row row : ds) {
					hasRecord.add(IDUtils.toLong(row.getString("fbizid")));
				}
			}
		}
		for (Iterator<Map.Entry<String, HashSet<Long>>> it = sources.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, HashSet<Long>> entry = it.next();
			// retainAll changes the sets in place. Ids with no record in any table drop out, and
			// entities left empty are removed.
			entry.getValue().retainAll(hasRecord);
			if (entry.getValue().isEmpty()) {
				it.remove();
			}
		}
		if (stats != null) {
			stats.addInfo("source-bills:" + sources);
		}
		return sources;
	}

	/**
	 * Keeps only source bills whose entity is registered for budget control; none left clears the
	 * source.
	 */
	protected void checkSource() {
		Map<String, HashSet<Long>> sources = parameter.getDataManager().getSourceBizUnit();
		if (sources == null || sources.isEmpty()) {
			return;
		}
		// Entities without a register entry are dropped.
		sources.keySet().removeIf(entityNumber -> BgRegisterUtils.queryRegisterBizUnit(entityNumber) == null);
		if (sources.isEmpty()) {
			// An emptied map is replaced by null, so later steps find no source at all rather than
			// an empty map.
			parameter.getDataManager().setSourceBizUnit(null);
		}
		log.info("budget-control-log : check-source=" + sources.keySet());
	}
}
