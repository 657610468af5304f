/*
 * Works out growth rates against a lead period chosen by each subclass's lead(). getMetas reads
 * the common budget-period member, asks for its lead and reports that lead as the one extra period
 * to load. calc then takes each row key, puts the lead in the period slot and compares the two
 * cells. Both calls share the leads cache, so a lead found in getMetas is reused in calc for the
 * life of the instance.
 */
package kd.epm.eb.olap.impl.ext.expr.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * The growth rate of a row against a lead period: (current - lead) / lead. Budget periods are
 * numbered like "FY2024.M03" (months), "FY2024.Q1" (quarters), "FY2024.H1" (half years) or
 * "FY2024" (the year).
 */
public abstract class PeriodRateExpr extends AbstractAnalyseExpr {

    /**
     * A cache from period number to lead. Only non-null leads are stored, so a period with no lead
     * is worked out again on each call.
     */
    private final Map<String, String> leads = new HashMap<>(8);

    /**
     * The lead of a period number, or null when it has none.
     */
    protected abstract String lead(String period);

    public Map<String, String> getLeads() {
        return leads;
    }

    @Override
    public Map<String, Set<String>> getMetas() {
        Map<String, String> common = getCommMemberMap();
        if (common == null) {
            return null;
        }
        String period = common.get(SysDimensionEnum.BudgetPeriod.getNumber());
        if (period == null) {
            return null;
        }
        String lead = lead(period);
        if (lead == null) {
            return null;
        }
        leads.put(period, lead);
        Map<String, Set<String>> metas = new HashMap<>(2);
        Set<String> periods = new HashSet<>(2);
        periods.add(lead);
        metas.put(SysDimensionEnum.BudgetPeriod.getNumber(), periods);
        return metas;
    }

    @Override
    public Object calc(MembersKey key, Map<MembersKey, IKDCell> dataMap, Map<String, Integer> dimIndexMap) {
        if (key == null || dataMap == null || dimIndexMap == null) {
            return null;
        }
        Integer index = dimIndexMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        Object[] keys = key.getKeys();
        // A dimension's member sits one slot after its index from dimIndexMap. A key too short for
        // that slot, or with a null there, gives no value.
        if (index == null || keys == null || keys.length <= index + 1 || keys[index + 1] == null) {
            return null;
        }
        String period = keys[index + 1].toString();
        String lead = leads.containsKey(period) ? leads.get(period) : lead(period);
        if (lead == null) {
            return null;
        }
        leads.put(period, lead);
        // The key is cloned so that the caller's key stays as it was. The lead key differs only in
        // the period slot.
        Object[] leadKeys = keys.clone();
        leadKeys[index + 1] = lead;
        BigDecimal current = decimal(dataMap.get(key));
        BigDecimal previous = decimal(dataMap.get(new MembersKey(leadKeys)));
        // A missing or zero lead value gives null, which avoids dividing by zero. A missing
        // current value counts as 0, so a lead of 200 gives (0 - 200) / 200 = -1.
        if (previous == null || previous.signum() == 0) {
            return null;
        }
        if (current == null) {
            current = BigDecimal.ZERO;
        }
        // Dividing by the absolute lead keeps the sign on the direction of change. Current -50
        // against lead -100 gives (-50 + 100) / 100 = 0.5, a rise. The result has 15 decimal
        // places, rounded half up.
        return current.subtract(previous).divide(previous.abs(), 15, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Gives null when the cell, its value holder or the raw value is missing, so calc can tell "no
     * data" apart from zero.
     */
    private static BigDecimal decimal(IKDCell cell) {
        if (cell == null || cell.getValue() == null || cell.getValue().getValue() == null) {
            return null;
        }
        return cell.getValue().getDecimal();
    }

    /**
     * Splits "FY2024.M03" into year 2024 and sub-period "M03"; null when not shaped so.
     */
    protected static Object[] split(String period) {
        // "FY2024" with no dot gives year 2024 and a null sub-period. Year text that is not an
        // integer gives null through the caught exception.
        if (period == null || !period.startsWith("FY")) {
            return null;
        }
        int dot = period.indexOf('.');
        String yearText = dot < 0 ? period.substring(2) : period.substring(2, dot);
        int year;
        try {
            year = Integer.parseInt(yearText);
        } catch (NumberFormatException e) {
            return null;
        }
        return new Object[]{year, dot < 0 ? null : period.substring(dot + 1)};
    }

    /**
     * The reverse of split: a null sub-period gives the bare year number.
     */
    protected static String join(int year, String sub) {
        return sub == null ? "FY" + year : "FY" + year + "." + sub;
    }
}
