/*
 * Finds the control process that applies to a bill and makes its amount fields drive the check.
 * queryProcessSet queries the process rows for the bill across the candidate orgs, visits the orgs
 * in the caller's order, filters by operation and by the process condition, and hands the first
 * fit to applyProcess. applyProcess stores the row on the control data and records the amount
 * fields, the occupation or execution flag and any write-off scheme on the parameter's managers.
 * buildProcess later reads those apply fields and flags to set each line's amount, amend and
 * control type, so it depends on queryProcessSet having run first.
 */
package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.WriteOff;

/**
 * Control processes: which operation of a bill occupies budget and which executes it, and from
 * which field the amount is taken. A process is assigned to orgs (entity "eb_bgcontrolprocessorg")
 * and lists per bill its operations in "controlprocess.entryentity".
 */
public class BgControlProcessUtils {

	private static final Log log = LogFactory.getLog(BgControlProcessUtils.class);

	public static final String ENTITY = "eb_bgcontrolprocessorg";

	private static final String PREFIX = "controlprocess.entryentity.";

	/**
	 * Each name here is both a query column and a key of the process map that applyProcess builds,
	 * so the names must stay comma-separated without spaces.
	 */
	private static final String FIELDS = "id,org.id,org.number,org.name,controlprocess.id,controlprocess.number,"
			+ PREFIX + "bill.fieldtable," + PREFIX + "takeoperation," + PREFIX + "takevalue," + PREFIX + "runoperation,"
			+ PREFIX + "runvalue," + PREFIX + "condition," + PREFIX + "serqfilter," + PREFIX + "writeoffscheme.id";

	private static final String WRITEOFF_FIELDS = "id, number, name, writeoffinfo.id, writeoffinfo.writeoffbill, writeoffinfo.writeoffbill.number, writeoffinfo.writeofftype, writeoffinfo.writeoffsourcebill, writeoffinfo.writeoffsourcebill.number, writeoffinfo.writeoffentry, writeoffinfo.writeoffentry.number, writeoffinfo.writeoffvalue, writeoffinfo.writeoffvalue.number, writeoffinfo.writeoffsourcebillentry, writeoffinfo.writeoffsourcebillentry.number";

	private BgControlProcessUtils() {
	}

	/**
	 * Finds the process that applies to the bill: assigned to its org or the nearest superior org,
	 * naming the bill, whose condition the bill meets, and (for a bill given as an object or by id)
	 * whose occupation or execution operation is the requested one. The matched row goes to the
	 * control data; the manager learns whether the request occupies or executes and which fields
	 * give the amounts.
	 */
	public static void queryProcessSet(IControlParameter parameter, BgControlData controlData, Set<Long> parentOrgIds, LogStats stats) {
		// Without candidate orgs nothing is looked up, and the control data keeps no process.
		if (parameter == null || controlData == null || parentOrgIds == null || parentOrgIds.isEmpty()) {
			return;
		}
		// One query covers all candidate orgs; the order between orgs is applied in memory below.
		QFilter filter = new QFilter(PREFIX + "bill.fieldtable", "=", parameter.getEntityNumber());
		filter.and(new QFilter("org.id", "in", parentOrgIds));
		DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, FIELDS, filter.toArray());
		if (rows == null || rows.isEmpty()) {
			return;
		}
		boolean standard = parameter.getControlManager().isStandard();
		String operation = parameter.getOperation();
		// The outer loop follows the iteration order of parentOrgIds, so with an ordered set that
		// lists the bill's org first, a process on that org beats one on a superior org. Within
		// one org, the first fitting row wins.
		for (Long orgId : parentOrgIds) {
			for (DynamicObject row : rows) {
				if (!orgId.equals(row.getLong("org.id"))) {
					continue;
				}
				// An empty operation matches neither the take nor the run operation of a row.
				boolean take = StringUtils.isNotEmpty(operation) && operation.equals(row.getString(PREFIX + "takeoperation"));
				boolean run = StringUtils.isNotEmpty(operation) && operation.equals(row.getString(PREFIX + "runoperation"));
				// In the standard mode, a row that matches neither operation is skipped unless the
				// request only queries the balance. Outside the standard mode, the operation does
				// not filter rows.
				if (standard && !take && !run && !parameter.getControlManager().isQueryBalance()) {
					continue;
				}
				// A failed condition moves on to the next row or org instead of ending the search.
				if (!meetCondition(parameter, row.getString(PREFIX + "serqfilter"))) {
					if (stats != null) {
						stats.addInfo("process condition not met: " + row.getString("controlprocess.number"));
					}
					continue;
				}
				applyProcess(parameter, controlData, row, take, run);
				if (stats != null) {
					stats.addInfo("process: " + row.getString("controlprocess.number") + " org: " + row.getString("org.number"));
				}
				// Only the first matching row is applied; later rows and superior orgs are not
				// looked at.
				return;
			}
		}
	}

	private static void applyProcess(IControlParameter parameter, BgControlData controlData, DynamicObject row, boolean take, boolean run) {
		Map<String, Object> process = new LinkedHashMap<>(16);
		// The process map copies every queried column by name, in FIELDS order.
		for (String field : FIELDS.split(",")) {
			process.put(field, row.get(field));
		}
		controlData.setProcess(process);

		String takeValue = row.getString(PREFIX + "takevalue");
		String runValue = row.getString(PREFIX + "runvalue");
		// Both the occupation and the execution fields are recorded, whichever operation matched.
		if (StringUtils.isNotEmpty(takeValue)) {
			parameter.getDataManager().getOccApplyFields().add(takeValue);
		}
		if (StringUtils.isNotEmpty(runValue)) {
			parameter.getDataManager().getExeApplyFields().add(runValue);
		}
		// Only the standard mode derives the request kind from the operation. Execution wins when
		// the operation is both the take and the run operation of the row. Outside the standard
		// mode, the flags set earlier are kept.
		if (parameter.getControlManager().isStandard()) {
			if (run) {
				parameter.getControlManager().setExecute(true);
			} else if (take) {
				parameter.getControlManager().setOccupation(true);
			}
		}
		// These apply fields are what buildProcess sums when a line's scheme names no field. An
		// execution adds the run value and an occupation the take value; with neither flag set,
		// nothing is added.
		if (parameter.getControlManager().isExecute()) {
			if (StringUtils.isNotEmpty(runValue)) {
				parameter.getDataManager().getApplyFields().add(runValue);
			}
		} else if (parameter.getControlManager().isOccupation() && StringUtils.isNotEmpty(takeValue)) {
			parameter.getDataManager().getApplyFields().add(takeValue);
		}

		Long writeOffId = IDUtils.toLong(row.get(PREFIX + "writeoffscheme.id"));
		// A write-off scheme already on the data manager is kept. Of the loaded objects, only the
		// first is used.
		if (IDUtils.isNotNull(writeOffId) && parameter.getDataManager().getWriteOff() == null) {
			Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache("eb_writeoffscheme_pro", WRITEOFF_FIELDS,
					new QFilter("id", "=", writeOffId).toArray());
			if (objs != null && !objs.isEmpty()) {
				parameter.getDataManager().setWriteOff(WriteOff.of(objs.values().iterator().next()));
			}
		}
	}

	/**
	 * Whether the bill meets the process condition; a bill known only by maps or id, and a
	 * condition that cannot be read, count as met.
	 */
	private static boolean meetCondition(IControlParameter parameter, String serFilter) {
		// Text that is blank or does not start with "{" is taken as having no condition. Without
		// the bill object there are no values to test. Both cases count as met.
		if (StringUtils.isEmpty(serFilter) || !serFilter.trim().startsWith("{") || parameter.getBizObj() == null) {
			return true;
		}
		try {
			FlexBDValueCondition condition = SerializationUtils.fromJsonString(serFilter, FlexBDValueCondition.class);
			if (condition == null || condition.getFilterCondition() == null) {
				return true;
			}
			QFilter filter = ConditionUtils.get().getFilterBuilder(parameter.getEntityNumber(), condition.getFilterCondition())
					.getFilterObject().getFilterResult().getQFilter();
			if (filter == null) {
				return true;
			}
			Map<String, Object> values = new HashMap<>(8);
			DynamicObject bizObj = parameter.getBizObj();
			// Only properties that the bill's own entity type declares are filled in; any other
			// property stays absent from the evaluator's values.
			for (String property : getCondProperty(filter)) {
				if (bizObj.getDataEntityType().getProperties().containsKey(property)) {
					values.put(property, bizObj.get(property));
				}
			}
			ConditionUtils.QFilterEvaluator evaluator = new ConditionUtils.QFilterEvaluator();
			evaluator.setValues(values);
			return ConditionUtils.get().run(filter, evaluator);
		} catch (Exception ex) {
			log.warn("budget-control-log : process condition error: " + serFilter, ex);
			return true;
		}
	}

	/**
	 * Sets each line's amount from the fields the request reads (the scheme's own value field for
	 * a dynamic scheme, else the manager's apply fields) and its control type (execution or
	 * occupation). A negative request turns positive amounts negative.
	 */
	public static void buildProcess(IControlParameter parameter, BgControlData controlData, Collection<IControlParam> controlParams) {
		if (parameter == null || controlParams == null || controlParams.isEmpty()) {
			return;
		}
		boolean execute = parameter.getControlManager().isExecute();
		// The control scheme looks up its value field by the field type's index as text together
		// with the operation.
		BillFieldTypeEmum type = execute ? BillFieldTypeEmum.RUNOPERATION : BillFieldTypeEmum.TAKEOPERATION;
		for (IControlParam param : controlParams) {
			Set<String> fields = new LinkedHashSet<>(4);
			String schemeField = param.getControlScheme() == null ? null
					: param.getControlScheme().getControlValue(String.valueOf(type.getIndex()), parameter.getOperation());
			// A scheme field replaces the manager's apply fields entirely rather than adding to
			// them.
			if (schemeField != null) {
				fields.add(schemeField);
			} else {
				fields.addAll(parameter.getDataManager().getApplyFields());
			}
			BigDecimal amount = null;
			Map<String, Object> values = param.getPropValueMap();
			// Readable fields are added up. Fields a=100 and b=50 give 150, and b is recorded as
			// the apply field because the last field with a value wins. Missing or non-numeric
			// values are skipped.
			for (String field : fields) {
				BigDecimal value = toDecimal(getValue(values, field));
				if (value != null) {
					amount = amount == null ? value : amount.add(value);
					param.setApplyField(field);
				}
			}
			// A line with no readable field gets zero, so amount and amend are never left null.
			if (amount == null) {
				amount = BigDecimal.ZERO;
			}
			// A negative request flips only positive amounts: 150 becomes -150, while -20 and zero
			// stay as they are.
			if (parameter.getControlManager().isNegativeOcc() && amount.compareTo(BigDecimal.ZERO) > 0) {
				amount = amount.negate();
			}
			param.setAmount(amount);
			param.setAmend(amount);
			// Lines marked as not controlled keep that type; every other line takes the request
			// kind.
			if (param.getControlType() != ControlTypeEnum.NOTCONTROL) {
				param.setControlType(execute ? ControlTypeEnum.EXECUTE : ControlTypeEnum.OCCUPATION);
			}
		}
		if (controlData != null && controlData.getStats() != null) {
			controlData.getStats().add("buildProcess: " + controlParams.size());
		}
	}

	private static Object getValue(Map<String, Object> values, String field) {
		if (values == null || field == null) {
			return null;
		}
		// The exact key is tried first and the lowercase one only as a fallback. A key that is
		// present with a null value returns null without trying the fallback.
		if (values.containsKey(field)) {
			return values.get(field);
		}
		return values.get(field.toLowerCase());
	}

	private static BigDecimal toDecimal(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Number) {
			// Going through the text keeps the decimal form, so a Double 0.1 gives 0.1 rather than
			// its binary expansion.
			return new BigDecimal(value.toString());
		}
		// Other values are parsed after trimming; text that is not a number gives null, so
		// buildProcess skips that field.
		if (value != null && StringUtils.isNotEmpty(value.toString())) {
			try {
				return new BigDecimal(value.toString().trim());
			} catch (NumberFormatException ex) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Every property a filter and its nested filters compare.
	 */
	public static Set<String> getCondProperty(QFilter filter) {
		Set<String> properties = new LinkedHashSet<>(8);
		collect(filter, properties);
		return properties;
	}

	private static void collect(QFilter filter, Set<String> properties) {
		if (filter == null) {
			return;
		}
		// Depth first, with first-seen order and no repeats: a filter on a with a nested b and a
		// nested a yields [a, b].
		if (StringUtils.isNotEmpty(filter.getProperty())) {
			properties.add(filter.getProperty());
		}
		List<QFilter.QFilterNest> nests = filter.getNests(true);
		if (nests != null) {
			for (QFilter.QFilterNest nest : nests) {
				collect(nest.getFilter(), properties);
			}
		}
	}
}
