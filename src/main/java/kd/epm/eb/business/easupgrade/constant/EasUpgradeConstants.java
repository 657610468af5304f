package kd.epm.eb.business.easupgrade.constant;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Names of the budget system (EAS) that data is taken over from: the fact columns of its built-in
 * dimensions, the base-data table each column refers to, and the model dimension it becomes.
 * Columns "f" + a number are the user-defined dimensions ("f2" is the account).
 */
public class EasUpgradeConstants {

    /** fact column -> base-data table of the source system */
    public static final Map<String, String> EAS_DIM_TABLE_MAP;

    /** fact column -> dimension of the budget model */
    public static final Map<String, SysDimensionEnum> EAS_EB_DIM_MAP;

    static {
        // This map has five entries: forgunit, fversion, fscenario, fcurrency and fperiod.
        Map<String, String> tables = new HashMap<>(8);
        tables.put("forgunit", "T_ORG_BASEUNIT");
        tables.put("fversion", "T_MBG_VERSION");
        tables.put("fscenario", "T_MBG_SCENARIO");
        tables.put("fcurrency", "T_BD_CURRENCY");
        tables.put("fperiod", "T_BD_PERIOD");
        // Only the unmodifiable view is published and the backing map is local, so neither map
        // changes after class initialization.
        EAS_DIM_TABLE_MAP = Collections.unmodifiableMap(tables);

        // "f2" and "fyear" are here but not in EAS_DIM_TABLE_MAP, so a table lookup for them gives
        // null.
        Map<String, SysDimensionEnum> dims = new HashMap<>(8);
        dims.put("forgunit", SysDimensionEnum.Entity);
        dims.put("f2", SysDimensionEnum.Account);
        dims.put("fversion", SysDimensionEnum.Version);
        dims.put("fscenario", SysDimensionEnum.Scenario);
        dims.put("fcurrency", SysDimensionEnum.Currency);
        dims.put("fperiod", SysDimensionEnum.Period);
        dims.put("fyear", SysDimensionEnum.Year);
        EAS_EB_DIM_MAP = Collections.unmodifiableMap(dims);
    }

    private EasUpgradeConstants() {
    }
}
