package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.face.IControlAmount;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BgControlSetting;

/**
 * Sums used by the balance check: amounts passed up to parent members, and amounts of one period
 * carried into the later periods of cumulative controls. Member keys are "modelId!Dim_member!..."
 * strings; period keys are "year_period" for year/period models and the budget period otherwise.
 */
public class BalanceCheckUtils {

	private BalanceCheckUtils() {
	}

	/**
	 * Adds the merged amount of each key to the keys of its budget parents. The result extends
	 * parentAmends when given; keys that occupy make their parents occupy too.
	 */
	public static Map<String, BigDecimal> calcParentAmount(LogStats stats, Map<String, BigDecimal> mergeAmends,
			Map<String, List<IControlAmount>> amountMap, Map<String, Boolean> isEbModelMap, Map<String, BigDecimal> parentAmends,
			Map<Long, Set<String>> members, Set<String> hasOccMemberKeys) {
		// A given parentAmends is filled in place and returned, so the caller's map grows.
		Map<String, BigDecimal> result = parentAmends == null ? new LinkedHashMap<>(16) : parentAmends;
		if (amountMap == null || mergeAmends == null) {
			return result;
		}
		for (Map.Entry<String, List<IControlAmount>> entry : amountMap.entrySet()) {
			if (entry.getValue() == null || entry.getValue().isEmpty()) {
				continue;
			}
			// Only the first amount of each list stands for the key's members and model.
			IControlAmount amount = entry.getValue().get(0);
			if (amount.getBizModel() != null) {
				// isEbModelMap must not be null. A key is recorded even when it has no merged
				// amount.
				isEbModelMap.put(entry.getKey(), amount.getBizModel().isEBByModel());
			}
			BigDecimal value = mergeAmends.get(entry.getKey());
			if (value == null) {
				continue;
			}
			Set<String> parents = amount.getParentMemberkeyByBudget(members);
			if (parents == null) {
				continue;
			}
			boolean occupies = hasOccMemberKeys != null && hasOccMemberKeys.contains(entry.getKey());
			for (String parent : parents) {
				// A key listed as its own parent is skipped, so a value is never added back onto
				// itself.
				if (parent == null || parent.equals(entry.getKey())) {
					continue;
				}
				// Parents add up: children with 100 and 50 give their common parent 150.
				result.merge(parent, value, BigDecimal::add);
				if (occupies) {
					// hasOccMemberKeys is changed in place. A parent marked here also counts as
					// occupying when its own entry comes later in the loop.
					hasOccMemberKeys.add(parent);
				}
			}
		}
		if (stats != null) {
			stats.add("calcParentAmount: " + result.size());
		}
		return result;
	}

	/**
	 * Folds the parent amounts into the merged amounts and carries each cumulative line's amount
	 * into the later periods it counts in.
	 */
	public static void calcSumPeriodAmount(LogStats stats, Map<String, BigDecimal> mergeAmends, Map<String, BigDecimal> parentAmends,
			Map<String, List<IControlParam>> controlParamMap, Map<String, Boolean> isEbModelMap, Set<String> hasOccMemberKeys) {
		if (mergeAmends == null) {
			return;
		}
		if (parentAmends != null) {
			// Parent amounts are folded in first, so a key's carried value includes what its
			// children passed up. Only keys found in controlParamMap are carried.
			parentAmends.forEach((key, value) -> mergeAmends.merge(key, value, BigDecimal::add));
		}
		carryPeriods(mergeAmends, controlParamMap, hasOccMemberKeys);
		if (stats != null) {
			stats.add("calcSumPeriodAmount: " + mergeAmends.size());
		}
	}

	/**
	 * Carries each cumulative group's amount into the later periods of the group.
	 */
	public static void calcSumPeriodGroupAmount(LogStats stats, Map<String, BigDecimal> groupAmends,
			Map<String, List<IControlParam>> groupParamMap, Set<String> hasOccMemberKeys) {
		carryGroupPeriods(groupAmends, groupParamMap, hasOccMemberKeys);
		if (stats != null && groupAmends != null) {
			stats.add("calcSumPeriodGroupAmount: " + groupAmends.size());
		}
	}

	/**
	 * As calcSumPeriodAmount for the amounts of an adjustment check.
	 */
	public static void calcSumAdjustCheckPeriodAmount(LogStats stats, Map<String, BigDecimal> mergeAdjustCheckAmends,
			Map<String, List<IControlParam>> controlParamMap) {
		// No occupying keys are passed, so an adjustment check marks no carried key as occupying.
		carryPeriods(mergeAdjustCheckAmends, controlParamMap, null);
		if (stats != null && mergeAdjustCheckAmends != null) {
			stats.add("calcSumAdjustCheckPeriodAmount: " + mergeAdjustCheckAmends.size());
		}
	}

	/**
	 * As calcSumPeriodGroupAmount for the amounts of an adjustment check.
	 */
	public static void calcSumAdjustCheckPeriodPeriodGroupAmount(LogStats stats, Map<String, BigDecimal> groupAdjustCheckAmends,
			Map<String, List<IControlParam>> groupParamMap) {
		carryGroupPeriods(groupAdjustCheckAmends, groupParamMap, null);
		if (stats != null && groupAdjustCheckAmends != null) {
			stats.add("calcSumAdjustCheckPeriodPeriodGroupAmount: " + groupAdjustCheckAmends.size());
		}
	}

	private static void carryPeriods(Map<String, BigDecimal> amends, Map<String, List<IControlParam>> paramMap, Set<String> hasOccKeys) {
		if (amends == null || paramMap == null) {
			return;
		}
		// Carried amounts collect apart and merge at the end. Otherwise a value carried into a
		// later period could be read again and carried a second time, e.g. 100 in period 1
		// reaching period 3 as 200.
		Map<String, BigDecimal> carried = new HashMap<>(16);
		for (Map.Entry<String, List<IControlParam>> entry : paramMap.entrySet()) {
			BigDecimal value = amends.get(entry.getKey());
			if (value == null || entry.getValue() == null || entry.getValue().isEmpty()) {
				continue;
			}
			IControlParam param = entry.getValue().get(0);
			// Only cumulative lines carry. Other lines' amounts stay in their own period.
			if (!param.isAddup()) {
				continue;
			}
			String ownPeriod = periodKey(param, null, null);
			// Each entry is a [year, period] pair.
			for (List<String> period : param.getAcPeriod()) {
				String periodKey = periodKey(param, period.get(0), period.get(1));
				// Compared as plain text, so this relies on keys sorting in time order, e.g. "M03"
				// before "M10" but "3" after "10". Only periods after the line's own receive the
				// amount.
				if (periodKey.compareTo(ownPeriod) <= 0) {
					continue;
				}
				String key = dataKey(param, entry.getKey(), period.get(0), period.get(1));
				carried.merge(key, value, BigDecimal::add);
				// A carried key occupies when its source key does.
				if (hasOccKeys != null && hasOccKeys.contains(entry.getKey())) {
					hasOccKeys.add(key);
				}
			}
		}
		carried.forEach((key, value) -> amends.merge(key, value, BigDecimal::add));
	}

	private static void carryGroupPeriods(Map<String, BigDecimal> amends, Map<String, List<IControlParam>> groupParamMap, Set<String> hasOccKeys) {
		if (amends == null || groupParamMap == null) {
			return;
		}
		Map<String, BigDecimal> carried = new HashMap<>(16);
		for (Map.Entry<String, List<IControlParam>> entry : groupParamMap.entrySet()) {
			BigDecimal value = amends.get(entry.getKey());
			if (value == null || entry.getValue() == null || entry.getValue().isEmpty()) {
				continue;
			}
			IControlParam param = entry.getValue().get(0);
			BgControlSetting setting = param.getSetting();
			// A line with no setting is skipped because the group key needs the setting's
			// one-by-one members.
			if (!param.isAddup() || setting == null) {
				continue;
			}
			String ownPeriod = periodKey(param, null, null);
			for (List<String> period : param.getAcPeriod()) {
				String periodKey = periodKey(param, period.get(0), period.get(1));
				if (periodKey.compareTo(ownPeriod) <= 0) {
					continue;
				}
				// Group keys are built from the period key rather than by replacing segments of
				// the entry's key.
				String key = param.getGroupKey(param, setting.getOboMemberNumberMap(), setting.getOboDimIds(), periodKey);
				carried.merge(key, value, BigDecimal::add);
				if (hasOccKeys != null && hasOccKeys.contains(entry.getKey())) {
					hasOccKeys.add(key);
				}
			}
		}
		carried.forEach((key, value) -> amends.merge(key, value, BigDecimal::add));
	}

	/**
	 * Sets whether the lines' own amounts take budget in the check; off when only the balance is
	 * recalculated (return, close, reopen).
	 */
	public static void handleBalanceCheckControlParam(Collection<IControlParam> controlParams, boolean isNeedOccupation) {
		if (controlParams == null) {
			return;
		}
		for (IControlParam param : controlParams) {
			// Each line is changed in place.
			param.setBalanceCheckOccupation(isNeedOccupation);
		}
	}

	/**
	 * Period key to merged amount, for the periods of the line's actual range whose member key
	 * has a merged amount.
	 */
	public static Map<String, BigDecimal> calcHasPeriodAmends(IControlParam param, Map<String, BigDecimal> mergeAmends) {
		Map<String, BigDecimal> result = new LinkedHashMap<>(12);
		if (param == null || mergeAmends == null || mergeAmends.isEmpty()) {
			return result;
		}
		String key = param.getMemberKeyByBudget();
		// Every period of the range is looked up, including the line's own and earlier ones.
		for (List<String> period : param.getAcPeriod()) {
			BigDecimal value = mergeAmends.get(dataKey(param, key, period.get(0), period.get(1)));
			if (value != null) {
				result.put(periodKey(param, period.get(0), period.get(1)), value);
			}
		}
		return result;
	}

	/**
	 * Period key to group amount, for the periods of the line's actual range whose group key has
	 * an amount.
	 */
	public static Map<String, BigDecimal> calcHasPeriodAmendsGroup(IControlParam param, Map<String, BigDecimal> groupAmends) {
		Map<String, BigDecimal> result = new LinkedHashMap<>(12);
		if (param == null || groupAmends == null || groupAmends.isEmpty() || param.getSetting() == null) {
			return result;
		}
		BgControlSetting setting = param.getSetting();
		for (List<String> period : param.getAcPeriod()) {
			String periodKey = periodKey(param, period.get(0), period.get(1));
			BigDecimal value = groupAmends.get(param.getGroupKey(param, setting.getOboMemberNumberMap(), setting.getOboDimIds(), periodKey));
			if (value != null) {
				result.put(periodKey, value);
			}
		}
		return result;
	}

	/**
	 * "year_period" for year/period models, the budget period otherwise; the line's own period
	 * when year and period are null.
	 */
	private static String periodKey(IControlParam param, String year, String period) {
		boolean isEb = param.getBizModel() != null && param.getBizModel().isEBByModel();
		// Both null selects the line's own period, and a missing member becomes "": year "FY1"
		// with period "M03" gives "FY1_M03", and with no year "_M03".
		if (year == null && period == null) {
			Member ownPeriod = param.getPeriod(true);
			if (isEb) {
				Member ownYear = param.getYear(true);
				return (ownYear == null ? "" : ownYear.getNumber()) + "_" + (ownPeriod == null ? "" : ownPeriod.getNumber());
			}
			return ownPeriod == null ? "" : ownPeriod.getNumber();
		}
		// Models that are not year/period ignore the year.
		return isEb ? year + "_" + period : period;
	}

	/**
	 * The member key with the line's period (and year) replaced by the given one.
	 */
	private static String dataKey(IControlParam param, String key, String year, String period) {
		boolean isEb = param.getBizModel() != null && param.getBizModel().isEBByModel();
		String periodDim = (isEb ? SysDimensionEnum.Period.getNumber() : SysDimensionEnum.BudgetPeriod.getNumber()) + "_";
		Member ownPeriod = param.getPeriod(true);
		String result = key;
		if (ownPeriod != null) {
			// With no period member on the line, the key comes back with its period unchanged, so
			// every period maps to the same key.
			result = replaceSegment(result, periodDim + ownPeriod.getNumber(), periodDim + period);
		}
		if (isEb) {
			Member ownYear = param.getYear(true);
			String yearDim = SysDimensionEnum.Year.getNumber() + "_";
			if (ownYear != null) {
				result = replaceSegment(result, yearDim + ownYear.getNumber(), yearDim + year);
			}
		}
		return result;
	}

	private static String replaceSegment(String key, String from, String to) {
		List<String> parts = new ArrayList<>();
		// The -1 limit keeps trailing empty segments, so the rejoined key keeps its exact "!"
		// count. Segments are matched whole, so "_1" never changes "_11".
		for (String part : key.split("!", -1)) {
			parts.add(part.equals(from) ? to : part);
		}
		return String.join("!", parts);
	}
}
