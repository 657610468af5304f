/*
 * Generates and runs DDL on the "epm" database route for the row tables that hold template entry
 * data. One path builds a whole new table and the other appends columns to an existing one. Both
 * name each measure column "f" plus the measure key. Both take the column type from
 * getColumnTypeSql and skip measures whose field type maps to an empty fragment.
 */
package kd.epm.eb.business.template;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.utils.StringUtils;

public class ApplyTemplateHelper {


    /**
     * Builds and runs a CREATE TABLE for a row table: fixed bookkeeping columns, then one "f"+key
     * column per measure with a mapped field type. A non-empty full name wins over the suffix; if both are empty it throws.
     * Returns the table name used.
     */
    public static String createBillEntityTable(List<BaseColumn> measureList, String tableEndName, String tableFullName, boolean isBiz) {
        DBRoute dbRoute = new DBRoute("epm");
        StringBuilder sql = new StringBuilder();
        String tableName = null;
        if(StringUtils.isNotEmpty(tableFullName)) {
            tableName = tableFullName;
        } else if (StringUtils.isNotEmpty(tableEndName)){
            // With a suffix of "_x" the table is named t_eb_rows_x.
            tableName = "t_eb_rows" +tableEndName;
        } else {
            throw new KDBizException("tableName is empty!");
        }
        sql.append("create table ").append(tableName).append('(');
        sql.append("fid bigint default 0 not null, ");
        sql.append("fbilltype nvarchar(100) default '', ");
        sql.append("fbillnumber nvarchar(100) default '', ");
        sql.append("fdatatype nvarchar(100) default '', ");
        sql.append("fsubdata decimal(23,10) default 0 not null, ");
        sql.append("fentryid bigint default 0 not null, ");
        sql.append("ftemplateid bigint default 0 not null, ");
        sql.append("frowindex int default 0 not null, ");
        sql.append("fcombinedimension nvarchar(300) default '', ");
        sql.append("fdetailid nvarchar(100) default '', ");
        sql.append("fbusplandetail char(1) default '0',");
        // The biz flag adds one extra column; every other fixed column is the same for both kinds
        // of table.
        if (isBiz) {
            sql.append("fbizplantabkey nvarchar(100) default '',");
        }
        sql.append("fcreator bigint default 0,");
        sql.append("fcreatedate datetime,");
        sql.append("fmodifier bigint default 0,");
        sql.append("fmodifydate datetime,");
        for (BaseColumn measure : measureList) {
            String columnTypeSql = getColumnTypeSql(measure);
            // Field types with no SQL mapping add no column.
            if (StringUtils.isNotEmpty(columnTypeSql)){
                sql.append("f").append(measure.getKey()).append(columnTypeSql).append(',');
            }
        }
        // substring(9) drops as many characters as "t_eb_rows" has, so t_eb_rows_x gets the
        // constraint eb_rows_xpk. A full name shorter than nine characters makes substring throw.
        // This clause also follows the trailing comma of the last column, so the statement stays
        // well formed even when no measure adds a column.
        sql.append("constraint eb_rows").append(tableName.substring(9)).append("pk primary key (fentryid))");
        // An existing table of the same name is dropped first, so its rows are lost and the table
        // is replaced rather than merged.
        if (DB.exitsTable(dbRoute, tableName)) {
            DB.execute(dbRoute, "drop table " + tableName);
        }
        DB.execute(dbRoute, sql.toString());
        return tableName;
    }

    /**
     * Passes a null full name, so the suffix alone decides the table name and an empty suffix
     * throws.
     */
    public static String createBillEntityTable(List<BaseColumn> columnList, String tableEndName, boolean isBiz) {
        return createBillEntityTable(columnList, tableEndName, null, isBiz);
    }


    /**
     * Appends one column per mapped measure to an existing table. Any measure whose "f"+key column
     * already exists aborts the whole call before any ALTER runs; a missing table also throws.
     */
    public static void addColumnsToEntryTable(List<BaseColumn> measureList, String tableName) {
        DBRoute dbRoute = new DBRoute("epm");
        if (DB.exitsTable(dbRoute, tableName)) {
            // Maps each existing column name to its data type; Collectors.toMap throws
            // IllegalStateException if a name appears twice.
            Map<String, String> fieldInfo = DB.getFieldInfo(dbRoute, tableName).stream().collect(Collectors.toMap(field -> field.getFieldName(), field -> field.getDataType()));
            StringBuilder sb = new StringBuilder();
            for (BaseColumn measure : measureList) {
                String columnType = fieldInfo.get("f" + measure.getKey());
                if (columnType != null) {
                    // This throw happens inside the loop before anything is executed, so a clash
                    // on a later measure also discards the ALTERs already built for earlier ones.
                    throw new KDBizException(ResManager.loadResFormat("字段(%1:%2)标识已存在，请先删除该列，然后重新配置。", "ApplyTemplateHelper_2",
                            "epm-eb-business", measure.getTitle(), measure.getKey()));
                }
                String columnTypeSql = getColumnTypeSql(measure);
                if (StringUtils.isNotEmpty(columnTypeSql)) {
                    // Builds one ALTER statement per column, joined by semicolons and sent to the
                    // database as a single string.
                    sb.append("alter table ").append(tableName).append(" add (").append("f").append(measure.getKey())
                            .append(columnTypeSql).append(");");
                }
            }
            // When every measure maps to an empty type, nothing is executed.
            if(sb.length() > 0) {
                DB.execute(dbRoute, sb.toString());
            }
        } else {
            throw new KDBizException(ResManager.loadResFormat("数据表“%1”不存在。", "ApplyTemplateHelper_1", "epm-eb-business", tableName));
        }
    }

    /**
     * Returns a fragment with a leading space, so it can be appended directly after the column
     * name. Field types not listed here return "", which the callers treat as "add no column".
     */
    private static String getColumnTypeSql(BaseColumn measure) {
        String sql;
        switch (measure.getFieldtype()) {
            case TextField:
                sql = " nvarchar(600) default ''";
                break;
            case EnumField:
                sql = " nvarchar(100) default ''";
                break;
            case LongText:
                sql = " NCLOB";
                break;
            case Boolean:
                sql = " char(1) default '0'";
                break;
            case IntField:
                sql = " int default 0 not null";
                break;
            case NumberField:
                // Measure numbers use scale 11, while the fixed fsubdata column uses scale 10.
                sql = " decimal(23,11) default 0 not null";
                break;
            case BaseDataField:
                sql = " bigint default 0 not null";
                break;
            case Date:
                sql = " datetime";
                break;
            default:
                sql = "";
                break;
        }
        return sql;
    }

}
