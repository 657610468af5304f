package kd.epm.eb.business.easupgrade.utils;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Dimension helpers of the take-over from the budget system (EAS).
 */
public class EASDimUpgradeUtils {

    /** Prefix of the local copies of the source system's tables. */
    public static final String SYNC_TABLE_PREFIX = "t_eb_eas";

    /**
     * Whole-string and case-insensitive: "F12" matches, "f" and "f2a" do not.
     */
    private static final Pattern CUSTOM_DIM = Pattern.compile("(?i)f\\d+");

    private EASDimUpgradeUtils() {
    }

    /**
     * The local copy of a source table of one source database: "t_eb_eas" + id + "_" + table.
     */
    public static String getSyncTable(long easdbid, String easTable) {
        // Example: id 5 and "T_BD_PERIOD" give "t_eb_eas5_t_bd_period"; a null table gives
        // "t_eb_eas5_".
        return SYNC_TABLE_PREFIX + easdbid + "_" + (easTable == null ? "" : easTable.toLowerCase(Locale.ROOT));
    }

    /**
     * The source table a local copy was made of, or null when the name is no copy's.
     */
    public static String getSourceTable(long easdbid, String syncTable) {
        String prefix = SYNC_TABLE_PREFIX + easdbid + "_";
        // The prefix is compared in lower case, so the copy name may be in any case.
        if (syncTable == null || !syncTable.toLowerCase(Locale.ROOT).startsWith(prefix)) {
            return null;
        }
        // The rest is upper-cased, so "t_eb_eas5_t_bd_period" gives back "T_BD_PERIOD" and any
        // other case of the source name is lost.
        return syncTable.substring(prefix.length()).toUpperCase(Locale.ROOT);
    }

    /**
     * Fact columns named "f" and a number are user-defined dimensions.
     */
    public static boolean isCustomDim(String field) {
        return field != null && CUSTOM_DIM.matcher(field).matches();
    }
}
