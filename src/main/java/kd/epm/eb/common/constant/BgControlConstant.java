package kd.epm.eb.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.ebcommon.common.Tuple;

/**
 * Constants of budget control records.
 */
public class BgControlConstant {
    /** whether the control check writes check records even when no record was produced */
    public static boolean isCheckRecord = Boolean.parseBoolean(System.getProperty("eb.bgcontrol.checkrecord", "false"));

    /**
     * Columns of a control record table that came after the first table layout: column name, SQL type, default.
     */
    public static final List<Tuple<String, String, String>> addCRCols = Collections.unmodifiableList(Arrays.asList(
            new Tuple<>("foccperiodid", "bigint", "0"),
            new Tuple<>("focctype", "nvarchar(20)", "' '"),
            new Tuple<>("fbgmemberjson", "nvarchar(2000)", "' '"),
            new Tuple<>("fserialtextjson", "nvarchar(2000)", "' '"),
            new Tuple<>("fentryid", "nvarchar(80)", "' '"),
            new Tuple<>("frequestid", "nvarchar(80)", "' '"),
            new Tuple<>("fstatus", "nvarchar(20)", "' '"),
            new Tuple<>("fwriteofftype", "nvarchar(20)", "' '"),
            new Tuple<>("frefentryid", "nvarchar(80)", "' '")));

    /**
     * This class holds constants only and is never instantiated. isCheckRecord is read once when
     * the class loads, only "true" in any case enables it, and since it is not final it can still
     * be reassigned. addCRCols cannot be modified.
     */
    private BgControlConstant() {
    }
}
