package kd.epm.eb.common.applybill;

/**
 * Constants of the apply bill entry tables.
 */
public class ApplyBillConstant {
    /**
     * The fixed columns that come first in every entry table row: row id, bill type, bill number, row data type
     * ({@link EntityRowDataType}), create date, modify date. The template's columns follow.
     */
    public static final String[] fixEntityTableKey = {"fid", "fbilltype", "fbillnumber", "fdatatype", "fcreatedate", "fmodifydate"};

    /**
     * No instances: the class only holds the fixed column keys.
     */
    private ApplyBillConstant() {
    }
}
