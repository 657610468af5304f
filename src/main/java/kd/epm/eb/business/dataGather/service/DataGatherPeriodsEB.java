package kd.epm.eb.business.dataGather.service;

import java.util.Map;

import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;

/**
 * Period handling of a gather run for the budget application: the ledger periods to read are found
 * the same way as for the BGM application (through the scheme's period mapping), but the model
 * takes the period as a Year and a Period member ("FY2024.M03" gives FY2024 and M03).
 */
public class DataGatherPeriodsEB {

    private static final DataGatherPeriodsEB INSTANCE = new DataGatherPeriodsEB();

    public static DataGatherPeriodsEB getInstance() {
        return INSTANCE;
    }

    private DataGatherPeriodsEB() {
    }

    /**
     * Delegates entirely to the BGM handling, so both applications read the same ledger periods
     * and differ only in how the model members are named.
     */
    public void setGlGatherPeriods(DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectionScheme,
                                   DataGatherHandCallParam param) {
        DataGatherPeriodsBGM.getInstance().setGlGatherPeriods(excuteSchemeInfo, collectionScheme, param);
    }

    /**
     * Currency comes from the target currency whatever the period. Year and Period come from the
     * period's mapped "year.period" value. An unknown dimKey, or a period with no mapping, gives
     * "".
     */
    public String getDimNumberFromSchema(String dimKey, DataGatherCollectScheme collectSchemeInfo, Long period) {
        if ("Currency".equals(dimKey)) {
            return collectSchemeInfo.getTargetCurrencyNumber();
        }
        Map<Long, String> yearPeriods = collectSchemeInfo.getGlGather() == null ? null
                : collectSchemeInfo.getGlGather().getEbGLYearPeriodMap();
        String yearPeriod = yearPeriods == null ? null : yearPeriods.get(period);
        if (yearPeriod == null) {
            return "";
        }
        // Splits at the first dot, so "FY2024.M03" gives Year "FY2024" and Period "M03", and
        // "A.B.C" gives "A" and "B.C". A value without a dot is taken whole as the Year and gives
        // an empty Period.
        int dot = yearPeriod.indexOf('.');
        if ("Year".equals(dimKey)) {
            return dot < 0 ? yearPeriod : yearPeriod.substring(0, dot);
        }
        if ("Period".equals(dimKey)) {
            return dot < 0 ? "" : yearPeriod.substring(dot + 1);
        }
        return "";
    }
}
