/*
 * Holds one budget warning rule and uses it to decide which budget balances become lines of a
 * warning report. setCondition parses a JSON filter condition into a QFilter, marking time-plan
 * placeholders and turning compared values into numbers; until it is called the filter is null and
 * every balance passes. checkWarning tests each non-year balance against the filter, using values
 * from Calculator, and writes each match into the report's entry collection. It then adds
 * year-level balances only when their member key matched a reported balance. The parsed filter,
 * the time-plan flag and the cached calculation types are shared state across calls.
 */
package kd.epm.eb.control.warning;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.control.calc.eums.CalculatorTypeEnum;
import kd.epm.eb.control.calc.face.Calculator;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgPeriodUtils;

public class ControlWarningRule {

	private static final Log log = LogFactory.getLog(ControlWarningRule.class);
	public static final String SEND_DEFAULT = "default";
	public static final String SEND_YEAR = "year";

	public boolean isQueryBalance() {
		return true;
	}

	public boolean isQueryControlSet() {
		return true;
	}
	
	/**
	 * Set by setCondition when the parsed filter holds a time-plan placeholder; check then puts
	 * each balance's own time-plan value into a copy of the filter.
	 */
	private boolean hasTimePlan = false;
	
	public void setCondition(String condition) {

		log.info("budget-control-warning-log : condition = " + condition);

		try {
			FilterCondition filterConditiond = SerializationUtils.fromJsonString(condition, FilterCondition.class);
			if (filterConditiond != null && filterConditiond.getFilterRow() != null) {
				for (SimpleFilterRow filterRow : filterConditiond.getFilterRow()) {
					if ("rate.time_plan".equals(filterRow.getFieldName()) && filterRow.getBaseDataIds() != null) {
						for (int i=0;i<filterRow.getBaseDataIds().size();i++) {
							// Where the base-data id at position i is the time-plan id, the value
							// at the same index becomes the TIME_PLAN calculator number, which
							// convertToNumber later treats as a placeholder. The bounds test skips
							// ids that have no value at the same index.
							if (i <= filterRow.getValue().size() - 1
									&& String.valueOf(ControlWarningConstant.TIME_PLAN_ID)
											.equals(String.valueOf(((FilterValue) filterRow.getBaseDataIds().get(i)).getValue()))) {
								((FilterValue) filterRow.getValue().get(i)).setValue(CalculatorTypeEnum.TIME_PLAN.getNumber());
							}
						}
					}
				}
			}
			FilterBuilder filterBuilder = ConditionUtils.get().getFilterBuilder("bgc_warningrulecondition",
					filterConditiond);
			QFilter qFilter = filterBuilder.getFilterObject().getFilterResult().getQFilter();
			// timeplan is null here, so placeholders are only detected and left in place for check
			// to fill for each balance.
			this.hasTimePlan = convertToNumber(qFilter,null);
			this.filter = qFilter;
		} catch (Throwable ex) {
			log.warn("condition parse error:" + condition);
			log.warn("condition parse error:" + ex);
			throw new KDBizException(ResManager.loadKDString("解析预警规则条件错误。", "ControlWarningRule_1",
					"epm-eb-business", new Object[0]));
		}
	}

	/**
	 * Walks a filter tree in place and returns true if any node compares rate.time_plan to the
	 * TIME_PLAN placeholder. A placeholder takes timeplan when that is non-null. Other
	 * non-numeric, non-empty values become BigDecimal, and a blank or single-space value turns the
	 * node into an is not null test. Example: the value "80" becomes BigDecimal 80, while a value
	 * that is already a BigDecimal is left alone.
	 */
	public static boolean convertToNumber(QFilter filter,BigDecimal timeplan) {
		if(filter == null) {
			return false;
		}
		boolean hasTimePlan = false;
		if (filter.getValue() != null && !(filter.getValue() instanceof BigDecimal)) {
			if ("rate.time_plan".equals(filter.getProperty())
					&& CalculatorTypeEnum.TIME_PLAN.getNumber().equals(filter.getValue())) {
				if(timeplan!= null) {
					filter.__setValue(timeplan);
				}
				hasTimePlan = true;
			} else {
				if (filter.getValue() != null && !(filter.getValue() instanceof QEmptyValue)) {
					if("".equals(filter.getValue()) || " ".equals(filter.getValue())) {
						filter.__setValue(null);
						filter.__setCP("is not null");
					}else {
						filter.__setValue(Convert.toBigDecimal(filter.getValue()));
					}
				}
			}
		}
		if (filter.getNests(true) != null) {
			for (QFilter.QFilterNest nest : filter.getNests(true)) {
				// The recursive call comes before || so every nested filter is converted even
				// after a placeholder has been found.
				hasTimePlan = convertToNumber(nest.getFilter(),timeplan) || hasTimePlan; 
			}
		}
		return hasTimePlan;
	}
	
	private QFilter filter = null;

	public QFilter getFilter() {
		return filter;
	}

	private String sendType = SEND_DEFAULT;

	/**
	 * Only "0" switches to yearly sending; any other value keeps the current type, so yearly
	 * sending cannot be switched back to default here.
	 */
	public void setSendType(String sendType) {
		if ("0".equals(sendType)) {
			this.sendType = SEND_YEAR;
		}
	}

	/**
	 * Gives the current year's period number for yearly sending and null otherwise.
	 */
	public String getSendTime() {
		if (SEND_YEAR.equals(sendType)) {
			return BgPeriodUtils.getPeriodYear(new CalendarHelper().getCurrentlyYear());
		}
		return null;
	}

	private Set<String> calcTypes = new HashSet<>();

	/**
	 * Filled from the warning calculator types on the first call. The returned set is the live
	 * field, so a caller that adds to it changes which values are computed and written.
	 */
	public Set<String> getCalcTypes() {
		if (calcTypes.isEmpty()) {
			for (CalculatorTypeEnum type : CalculatorTypeEnum.getWaringTypes()) {
				calcTypes.add(type.getNumber());
			}
		}
		return calcTypes;
	}

	/**
	 * 检测预警规则
	 */
	public void checkWarning(DynamicObjectCollection result, DynamicObject report,
			Collection<IBudgetBalance> balances) {
		boolean isLog = BgControlLogUtils.isNeedLog(); 
		// Nothing is written when there is no result or no balance; report must be non-null
		// because its model id is read next.
		if (result == null || balances == null || balances.isEmpty()) {
			return;
		}
		IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(report.getLong("model"));
		Set<String> hasReports = Sets.newHashSetWithExpectedSize(balances.size());
		List<IBudgetBalance> totalBalances = Lists.newArrayListWithCapacity(balances.size());
		for (IBudgetBalance balance : balances) {
			if (balance == null || balance.getPeriod(true) == null) {
				continue;
			}
			String periodNumber = balance.getPeriod(true).getNumber();
			// Year-level balances are held back so they are reported only together with a matching
			// period balance.
			if (checkIsYear(periodNumber)) {
				totalBalances.add(balance);
			} else {
				if (!check(balance, isLog)) {
					continue;
				}
				buildWaringReport(report, balance, cacheHelper);
				// Records the key of each reported period balance; the second pass uses it to pick
				// year-level balances.
				hasReports.add(balance.getMemberKey(true, true, balance.getBizModel().getDimensions()));
			}
		}
		// 处理全年数据
		for (IBudgetBalance balance : totalBalances) {
			// Year-level balances skip the filter check and are reported only when their member
			// key was recorded above.
			if (balance == null || balance.getPeriod(true) == null
					|| !hasReports.contains(balance.getMemberKey(true, true, balance.getBizModel().getDimensions()))) {
				continue;
			}
			buildWaringReport(report, balance, cacheHelper);
		}

	}

	/**
	 * A null period, FY followed by exactly four digits, or M_YearTotal counts as year level; a
	 * number such as M01 does not.
	 */
	public static boolean checkIsYear(String periodNumber) {
		return periodNumber == null || periodNumber.matches("FY[\\d]{4}") || periodNumber.equals("M_YearTotal");
	}

	/**
	 * 创建预警报告
	 */
	private void buildWaringReport(DynamicObject report, IBudgetBalance balance, IModelCacheHelper cacheHelper) {
		// Each call appends one report line holding the balance's dimension member ids. It also
		// adds one userdefineds row for each user-defined dimension whose member is present, and
		// one subentryentity row for each calculation type whose value is non-null.
		DynamicObject newLine = report.getDynamicObjectCollection("entryentity").addNew();
		newLine.set("orgunit", getId(balance.getOrgUnit(true), SysDimensionEnum.Entity.getNumber(), cacheHelper, balance));
		newLine.set(SysDimensionEnum.Account.getNumber().toLowerCase(),
				getId(balance.getAccount(true), SysDimensionEnum.Account.getNumber(), cacheHelper, balance));
		// The year is always the current calendar year, not one taken from the balance.
		newLine.set("year", new CalendarHelper().getCurrentlyYear());
		// The dimension number used for the period depends on whether the business model is EB by
		// model.
		newLine.set("period", getId(balance.getPeriod(true), 
				balance.getBizModel().isEBByModel() ? SysDimensionEnum.Period.getNumber() : SysDimensionEnum.BudgetPeriod.getNumber(), 
				cacheHelper, balance));
		newLine.set(SysDimensionEnum.Version.getNumber().toLowerCase(),
				getId(balance.getVersion(true), SysDimensionEnum.Version.getNumber(), cacheHelper, balance));
		newLine.set(SysDimensionEnum.Currency.getNumber().toLowerCase(),
				getId(balance.getCurrency(true), SysDimensionEnum.Currency.getNumber(), cacheHelper, balance));
		newLine.set(SysDimensionEnum.InternalCompany.getNumber().toLowerCase(),
				getId(balance.getMember(true, SysDimensionEnum.InternalCompany.getNumber()), SysDimensionEnum.InternalCompany.getNumber(), cacheHelper, balance));
		newLine.set(SysDimensionEnum.ChangeType.getNumber().toLowerCase(),
				getId(balance.getChangeType(true), SysDimensionEnum.ChangeType.getNumber(), cacheHelper, balance));
		newLine.set(SysDimensionEnum.DataType.getNumber().toLowerCase(), getId(balance.getMember(true,SysDimensionEnum.DataType.getNumber()), 
				SysDimensionEnum.DataType.getNumber(), cacheHelper, balance));
		newLine.set(SysDimensionEnum.Metric.getNumber().toLowerCase(),
				getId(balance.getMetric(true), SysDimensionEnum.Metric.getNumber(), cacheHelper, balance));
		newLine.set(SysDimensionEnum.AuditTrail.getNumber().toLowerCase(), 
				getId(balance.getAuditTrail(true),SysDimensionEnum.AuditTrail.getNumber(),cacheHelper, balance));
		Member m = null;
		DynamicObject uo = null;
		if (balance.getQueryUserDefDims() != null) {
			for (String dim : balance.getQueryUserDefDims()) {
				m = balance.getMember(true, dim);
				if(m!= null) {
					uo = newLine.getDynamicObjectCollection("userdefineds").addNew();
					uo.set("dimension", cacheHelper.getDimension(dim).getId());
					uo.set("member", getId(m,dim,cacheHelper, balance));
				}
			}
		}
		Object calcvalue = null;
		DynamicObject value = null;
		for (String type : getCalcTypes()) {
			calcvalue = Calculator.calc(balance, type);
			if (calcvalue == null)
				continue;
			value = newLine.getDynamicObjectCollection("subentryentity").addNew();
			value.set("type", type);
			value.set("value", calcvalue);
		}
	}

	/**
	 * Turns a member into an id: the member's own id when set, otherwise a lookup by number in the
	 * view the control business model uses for that dimension. A null member or a failed lookup
	 * gives 0.
	 */
	private Long getId(Member member, String dimNumber, IModelCacheHelper cacheHelper,IBudgetBalance balance) {
		if(member == null) {
			return 0L;
		}
		if(IDUtils.isNotNull(member.getId())) {
			return member.getId();
		}
		Long busModelId = balance.getBizModel().getControlBusModelId();
		Long viewId = cacheHelper.getViewByBusModelAndDimNumber(busModelId,dimNumber);
		kd.epm.eb.common.cache.impl.Member m = cacheHelper.getMember(dimNumber,viewId,member.getNumber());
		if(m== null) {
			log.info("budget-control-warning-log : not-found-member dimension number = " 
					+ dimNumber + " number = " + member.getNumber() + "viewId=" + viewId);
			return 0L;
		} else {
			return m.getId();
		}
	}

	/**
	 * Evaluates the rule filter against the balance's calculated values. A balance with no
	 * business model never matches, and a rule with no filter matches every balance.
	 */
	private boolean check(IBudgetBalance balance, boolean isLog) {
		if (balance == null || balance.getBizModel() == null)
			return false;
		if (getFilter() == null)
			return true;
		QFilter thisFilter = getFilter();
		Map<String, Object> values = new HashMap<>(10);
		Object value = null;
		for (String type : getCalcTypes()) {
			value = Calculator.calc(balance, type);
			// The rate value is stored under rate.time_plan, the property name the time-plan
			// comparisons use; all keys are lower-cased for the evaluator.
			if (CalculatorTypeEnum.RATE.getNumber().equalsIgnoreCase(type)) {
				type = "rate.time_plan";
			}
			values.put(type.toLowerCase(), value);
		}
		if(hasTimePlan) {
			// Copying keeps the placeholders in the shared filter, so the next balance can put in
			// its own time-plan value.
			thisFilter = thisFilter.copy();
			BigDecimal timeplan = (BigDecimal) Calculator.calc(balance, CalculatorTypeEnum.TIME_PLAN.getNumber());
			if(timeplan == null) {
				BgControlLogUtils.info(log, isLog, "budget-control-warning-log :  timeplan-is-empty");
				// A missing time-plan value is compared as zero.
				timeplan = BigDecimal.ZERO;
			}
			convertToNumber(thisFilter, timeplan);
		}
		BgControlLogUtils.info(log, isLog, "budget-control-warning-log :  ControlWarningRule-balance = " + JSONUtils.toString(balance.toMap()));
		BgControlLogUtils.info(log, isLog, "budget-control-warning-log :  ControlWarningRule-values = " + JSONUtils.toString(values));
		ConditionUtils utils = ConditionUtils.get();
		ConditionUtils.QFilterEvaluator evaluator = new ConditionUtils.QFilterEvaluator();
		evaluator.setValues(values);
		return utils.run(thisFilter, evaluator);
	}

}
