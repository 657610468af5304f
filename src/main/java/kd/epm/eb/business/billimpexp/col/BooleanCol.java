/*
 * Converts boolean fields to and from the 1/0 form used in the sheet.
 */
package kd.epm.eb.business.billimpexp.col;

import kd.bos.dataentity.resource.ResManager;

/**
 * 布尔列：导出为 1（是）或 0（否），导入接受 1/0、true/false、是/否。
 */
public class BooleanCol extends ExcelCol {

    @Override
    protected Object getVal2Show(Object val) {
        // getVal calls this only for non-null values. Boolean.TRUE, "1" and any casing of "true"
        // become "1"; everything else, such as Boolean.FALSE or "no", becomes "0".
        return Boolean.TRUE.equals(val) || "1".equals(val.toString()) || "true".equalsIgnoreCase(val.toString()) ? "1" : "0";
    }

    @Override
    public Object checkAndConverData(Object val) {
        Object result = super.checkAndConverData(val);
        // Blank input is null after the base check (or has already thrown if the column is
        // required), and a real Boolean needs no parsing.
        if (result == null || result instanceof Boolean) {
            return result;
        }
        String text = result.toString().trim();
        if ("1".equals(text) || "true".equalsIgnoreCase(text) || "是".equals(text)) {
            return Boolean.TRUE;
        }
        if ("0".equals(text) || "false".equalsIgnoreCase(text) || "否".equals(text)) {
            return Boolean.FALSE;
        }
        throwError(ResManager.loadKDString("布尔值只能填写1或0", "BooleanCol_1", "epm-eb-business", new Object[0]));
        return null;
    }
}
